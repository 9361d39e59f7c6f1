/*
 * Runs a touch-table sketch on Processing: TUIO markers with symbol ids 1 to 10 place fixed person
 * nodes in a Traer particle network, their friends are loaded as free nodes tied by springs, and
 * TUIO cursors pick nodes and links, drag them, open stacked detail panels and show animated
 * tooltips. DataProvider reads cached XML, requests from an HTTP server what the cache lacks, and
 * pushes short text commands to a socket client through flashServer. The cursor callbacks share
 * maps keyed by TUIO session id (selectedPeople, selectedRelationships, tooltips), so add, update
 * and remove must see the same id. idleTimer is reset by every input event and drives the idle
 * tutorial screen. setup must run before any callback, because it creates dataProvider, network,
 * tuioClient and panel; mouse and keyboard handlers feed the same callbacks to emulate TUIO input.
 */
import TUIO.TuioCursor;
import TUIO.TuioObject;
import TUIO.TuioProcessing;
import TUIO.TuioTime;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import netP5.NetInfo;

import penner.easing.Cubic;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.net.Client;
import processing.net.Server;
import processing.xml.XMLElement;

import traer.physics.Particle;
import traer.physics.ParticleSystem;
import traer.physics.Spring;
import traer.physics.Vector3D;

//
// A simple network node/relationship vizualization
// using Traer Physics
//

public class TouchTable_Simulator_1024 extends PApplet {

	/**
	 * Minim owns both players; stop() closes them before stopping it.
	 */
	Minim minim;
	AudioPlayer soundOk;
	AudioPlayer soundWrong;

	DataProvider dataProvider;
	Network network;
	TuioProcessing tuioClient;
	PanelController panel;
	
	PFont font;
	PFont bndfont;
	PFont verdanafont;

	/**
	 * Maps a cursor session id to the Person it touched, so update and remove events for that
	 * cursor reach the same node.
	 */
	HashMap selectedPeople = new HashMap();
	/**
	 * Maps a cursor session id to the Relationship it touched when it went down.
	 */
	HashMap selectedRelationships = new HashMap();
	/**
	 * Holds live tooltips, keyed either by a cursor session id (Long) or by a static id (Integer):
	 * a negative symbol id for the too-many-markers hint, 100 for the keyboard hint.
	 */
	HashMap tooltips =  new HashMap();

	int screen_width = 1024;
	int screen_height = 768;
	int width_mm = 1100;
	/**
	 * Integer math: 1100*768/1024 = 825 mm, which keeps the table's aspect ratio.
	 */
	int height_mm = width_mm*screen_height/screen_width;
	int YELLOW = color(253,244,0);
	String liveIp1 = "";

	/**
	 * The LAN address is compared in setup to choose between the live and local config files.
	 */
	String liveIp2 = "203.0.113.10";
	boolean secondScreen = false;

	
	int resetTime = 1800;  // frames of inactivity before the idle screen is shown (one minute at 30fps)
	/**
	 * Starts at resetTime, so the sketch opens in the idle state with the tutorial image showing
	 * until the first input arrives.
	 */
	int idleTimer = resetTime;
	
	
	boolean showPanels = true;
	boolean debugMode = false;
  Client debugClient;
  int timer,timer0,timer1,timer2,timer3;
	
	PShape helpRotArrow;
	PGraphics helpRotArrowGraphics;
	PImage arrowTextPaneImage;
	PImage tutorialImage;

	float app_scale;
	String environment;

	long tuioSeconds;

	
  TuioObject tMapControl;
  /**
   * Guards shutdownComputer, which is reached on every update of the shutdown marker, so the
   * shutdown commands are issued only once.
   */
  boolean inShutdownMode = false;

  /**
   * Indexed by marker symbol id 1 to 10 so Person.draw can use fiducial_id directly; slot 0 is
   * never loaded.
   */
  PImage[] personGfx = new PImage[11];
  
  public void init() {
    // The frame must be detached with removeNotify before setUndecorated is allowed, then
    // reattached with addNotify, so the window opens without a border.
    frame.removeNotify();
    frame.setUndecorated(true);
    frame.addNotify();
    super.init();
  }

	public void setup() {

		size(screen_width, screen_height, OPENGL);


		////////////////////////////////
		// local or live environment? //
		////////////////////////////////

		String lan_ip = NetInfo.lan();

		// The environment name picks the config file, "live_config.xml" or "local_config.xml".
		if (lan_ip.equals(liveIp1) || lan_ip.equals(liveIp2) ) {
			environment = "live";
		}
		else {
			environment = "local";
		}

		String filename = environment+"_config.xml";

		println("Loading "+filename);
		XMLElement xml = new XMLElement(this, filename);

		app_scale = xml.getFloatAttribute("app_scale");
		Boolean smooth = xml.getStringAttribute("smooth").equals("true");
		// The config's first child gives the TUIO port and its second the socket port for
		// flashServer, so the children's order matters.
		int tuio_port = xml.getChild(0).getIntAttribute("port");
		int data_port = xml.getChild(1).getIntAttribute("port");

		// The transform is reset before each frame, which is why draw applies app_scale again.
		scale(app_scale);

		if (smooth==true) smooth();

		frameRate(30);
		background(0);

		// bndfont must exist before any Person, ToolTip or TextPane is built, because their
		// constructors call textFont(bndfont) to measure text.
		bndfont = createFont("fonts/CABNDWebBold_15ls.ttf",13);
		verdanafont = createFont("Verdana",7);
		textFont(verdanafont);
		
		loadSounds();

		// DataProvider loads all XML caches and opens the server socket in its constructor;
		// Network and PanelController both keep a reference to it.
		dataProvider = new DataProvider(this,data_port);
		network = new Network(dataProvider);

		// TuioProcessing calls back into this sketch (addTuioObject, updateTuioCursor, refresh and
		// the rest), so every object those callbacks use must already exist.
		tuioClient = new TuioProcessing(this,tuio_port);
		
    panel = new PanelController(this,dataProvider);

    // our vectorgraphics
    helpRotArrow = loadShape("images/rotation-arrow-left.svg");
    helpRotArrowGraphics = createGraphics(PApplet.parseInt(helpRotArrow.getWidth()),PApplet.parseInt(helpRotArrow.getHeight()),JAVA2D);
    helpRotArrowGraphics.beginDraw();
    // The zero alpha keeps the off-screen buffer transparent, so only the arrow's outline shows
    // when it is drawn over other graphics.
    helpRotArrowGraphics.background(0,0.0f);  // very important (transparent background)
    helpRotArrowGraphics.shape(helpRotArrow,0,0);
    helpRotArrowGraphics.endDraw();
    
    arrowTextPaneImage = loadImage("images/arrow-textpane.png");

    tutorialImage = loadImage("images/tutorial.png");
    // Loads images 1.png to 10.png into slots 1 to 10, matching the marker ids accepted by
    // addTuioObject.
    for (int i = 1; i <= 10 ; i++) {
      personGfx[i] = loadImage("personGfx/"+i+".png");
    }
    
    logMessage2Server("touchtable_win","notice","processing-app initialized",millis());
	}


	/**
	 * Draws one frame in layers (network, panels, tooltips, cursor dots), times each layer into
	 * timer0 to timer3 for the debug overlay, and advances the idle counter.
	 */
	public void draw() {
	  timer = millis();
		scale(app_scale);
		background(0);
		
		network.draw();
		timer0 = millis()-timer;

		
		timer = millis();
    if (showPanels) panel.draw();
  	timer1 = millis()-timer;
    
		
  	timer = millis();
		
		// draw tooltips
		Iterator<?> entries = ((HashMap) tooltips.clone()).entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry thisEntry = (Map.Entry) entries.next();
			((ToolTip)thisEntry.getValue()).draw();
		}
		
		// draw the cursors
		fill(200);
		stroke(250);

		Vector tuioCursorList = tuioClient.getTuioCursors();
		for (int i=0;i<tuioCursorList.size();i++) {
			TuioCursor tcur = (TuioCursor)tuioCursorList.elementAt(i);
			// TUIO coordinates are normalised to 0..1, so they are scaled by the screen size to
			// get pixels.
			ellipse(tcur.getX()*screen_width,tcur.getY()*screen_height,10,10);
		}
		
		timer2 = millis()-timer;
		
		// clean up off-screen persons every 40th idle frame
		timer = millis();
		// Also runs when idleTimer was just reset to 0, and runs on every frame while idle, since
		// 1800 is a multiple of 40.
		if (idleTimer %40==0) network.cleanup(); 
		
    // Counts frames since the last input; when it reaches resetTime the else branch runs on every
    // frame, drawing the tutorial and emptying the panel history.
    if (idleTimer <resetTime) idleTimer++;
    else {
      image(tutorialImage,440,45);
      panel.removeAll();
      // millis()/100 counts tenths of a second and 36000 of them make an hour, so the idle notice
      // is logged about once an hour, when a frame falls in that 100 ms window.
      if (PApplet.parseInt(millis()/100) % 36000 == 0) {
        logMessage2Server("touchtable_win","notice","processing idle / min since startup",PApplet.parseInt(millis()/1000/60));
      } 
    }
    

    timer3 = millis()-timer;
    
		if (debugMode) {
  		textSize(20);
      if (frameRate < 29) {
        text("frameRate: "+PApplet.parseInt(frameRate)+" fps !",10,40);
      }
      draw_activity();

  		textSize(15);
      text("TUIO connected since "+tuioSeconds, 1300,80);
		}

	}


  public void stop() {
    dataProvider.flashServer.stop();
    soundOk.close();
    soundWrong.close();
    minim.stop();
    super.stop();
  }
  
	/**
	 * Edges count as outside because all four comparisons are strict; size is added to pos to get
	 * the bottom-right corner.
	 */
	public boolean inRect(PVector test, PVector pos, PVector size) {
		boolean isInRect = false;

		PVector botRight = PVector.add(pos,size);
		if (test.x > pos.x && test.x < botRight.x && test.y > pos.y && test.y < botRight.y) {
			isInRect = true;
		}

		return isInRect;
	}


	/**
	 * Draws a ruler along the top edge: a tick every 10 mm, 5 px tall, and 10 px every 100 mm; x
	 * is mm converted to pixels with integer math, so 100 mm gives 102400/1100 = 93 px.
	 */
	public void draw_mm_scale() {
		stroke(100);
		strokeWeight(1);
		beginShape(LINES);
		for (int i=0; i<width_mm; i+=10) {
			int ht=5;
			if (i%100==0) ht+=5;
			float x = PApplet.parseFloat(i*screen_width/width_mm);
			vertex(x, 0);
			vertex(x, ht);
		}
		endShape();
	}

	/**
	 * Shows the four frame timings as text and as bars 10 px per millisecond; the +1 keeps a 0 ms
	 * bar visible one pixel wide.
	 */
	public void draw_activity() {
		textSize(15);
		text("TIMER network.draw(): "+nf(timer0,4)+"ms / "+
		     "panel.draw() "+nf(timer1,4)+"ms / "+
		     "cursors+tooltips "+nf(timer2,4)+"ms / "+
		     "total "+nf(timer3,4)+"ms / "
		     ,10,80);
		     
		noStroke();
		fill(50);
		int top = 100;
		beginShape(QUADS);
		vertex(0,top);
		vertex(timer0*10+1,top);
		vertex(timer0*10+1,top+4);
		vertex(0,top+4);
		
		vertex(0,top+5);
		vertex(timer1*10+1,top+5);
		vertex(timer1*10+1,top+9);
		vertex(0,top+9);

		vertex(0,top+10);
		vertex(timer2*10+1,top+10);
		vertex(timer2*10+1,top+14);
		vertex(0,top+14);
		
		vertex(0,top+15);
		vertex(timer3*10+1,top+15);
		vertex(timer3*10+1,top+19);
		vertex(0,top+19);
		endShape();
		
	}


	 public void shutdownComputer() {
	   
	   if (!inShutdownMode) {
       inShutdownMode = true;
       println("shutdownComputer");
       logMessage2Server("touchtable_win","notice","shutdown by markers after minutes:",round(millis()/1000/60));
       
        // windows
        try {
          // Asks Windows to force a shutdown after a 5 second delay; the remote command below runs
          // only if the environment variable is set.
          Runtime.getRuntime().exec("shutdown.exe -s -f -t 05");
          // the remote login's password comes from the environment, not from the code
          String password = System.getenv("SHUTDOWN_PASSWORD");
          if (password != null) Runtime.getRuntime().exec(new String[] {"plink.exe","linux","-l","shutdown_user","-pw",password,"/sbin/shutdown","now"});
        }
        catch(IOException e) {
            e.printStackTrace();
        }
       
	   }
   
	 }
	

  /**
   * Processing's net library calls this when a client connects to flashServer; the client is kept
   * in debugClient for disconnectEvent.
   */
  public void serverEvent(Server someServer, Client someClient)
  {
    debugClient = someClient;
    println("connected to flashclient with IP "+someClient.ip());
    logMessage2Server("touchtable_win","notice","connected to flashclient",0);
  }  
     
  public void disconnectEvent(Client someCl)
  {
    print("client disconnect:  " + someCl.ip());
    // Reads from debugClient, the last client that connected, not from the client passed in.
    int next = debugClient.read();
    println("last data from this client: "+next);
    logMessage2Server("touchtable_win","error","flashclient disconnected",0);      
  }
  
  
	/**
	 * Sends a log entry as a GET request with each parameter URL-encoded, and blocks until the
	 * response code arrives; true only on HTTP 200, false on any IOException.
	 */
	public boolean logMessage2Server(String app,String type,String subtype,float data) {
	  try {
	    String url = dataProvider.SERVER+"/touchtable/log?app="+URLEncoder.encode(app,"UTF-8")+"&type="+URLEncoder.encode(type,"UTF-8")
	      +"&subtype="+URLEncoder.encode(subtype,"UTF-8")+"&data="+URLEncoder.encode(str(data),"UTF-8");
	    // openConnection does not contact the server; getResponseCode is what sends the request.
	    return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
	  }
	  catch(IOException e) {
	    println("log server not reached: "+e);
	    return false;
	  }
	}
	
	

	/**
	 * Supplies person and relationship data: three XML caches are read once in the constructor,
	 * and getLabel, getInfo and getFriends fall back to the HTTP server for ids the cache lacks.
	 * The shared xml field is overwritten by every call, so callers should use the returned values
	 * rather than the field.
	 */
	class DataProvider {

	  String SERVER = "http://localhost:3004";
		String CACHE = "xml/";

		PApplet u;

		/**
		 * Relationship type id (String) to display label; Relationship looks types up with
		 * str(type).
		 */
		HashMap relationship_types = new HashMap();
		/**
		 * Person id (Integer) to that person's XML element, whose children are the friends and
		 * whose attributes hold the name parts.
		 */
		HashMap people_friends = new HashMap();
		HashMap people_details = new HashMap();

		XMLElement xml;
		
		Server flashServer;
		/**
		 * Never written, so it stays 0 and send2flash ends every message with a zero byte, which
		 * the receiving side can split on.
		 */
		byte buffer[] = new byte[1];
		
		/**
		 * Each loop replaces xml, so k printed at the end is the count from the details file only.
		 */
		DataProvider(PApplet pa, int port) {
			
			u = pa;

			xml = new XMLElement(u,CACHE+"relationship_types.xml");
			int k = xml.getChildCount();
			for (int i=0; i<k; i++) {
				XMLElement r = xml.getChild(i);
				String id = r.getStringAttribute("id");
				String label = r.getStringAttribute("label");
				relationship_types.put(id,label);
			}

			xml = new XMLElement(u,CACHE+"cache_people.xml");
			k = xml.getChildCount();
			for (int i=0; i<k; i++) {
				XMLElement p = xml.getChild(i);
				int ibh_id = p.getIntAttribute("id");
				// Keys are autoboxed Integers, so containsKey with an int id finds them.
				people_friends.put(ibh_id,p);
			}

			xml = new XMLElement(u,CACHE+"cache_people_details.xml");
			k = xml.getChildCount();
			for (int i=0; i<k; i++) {
				XMLElement p = xml.getChild(i);
				int ibh_id = p.getIntAttribute("id");
				people_details.put(ibh_id,p);
			}

			println("caching of " + k + " people finished.");
			
			// Opening the server socket here means a DataProvider must be built only once per
			// port.
			flashServer = new Server(u,port);
			
		}
		
		public void send2flash(String msg) {
		  flashServer.write(msg);
		  flashServer.write(buffer[0]);
		}

		/**
		 * Translates a marker's symbol id to a person id; any id outside 1..10 prints a warning
		 * and returns 0.
		 */
		public int fiducial2ibh_id(int fiducial_id) {
			
			  int ibh_id = 0;  
			  switch (fiducial_id){   // the mapping between fiducial_id's and ibh_id's
  			  case 1: ibh_id = 4368; break;
  			  case 2: ibh_id = 1439; break;
  			  case 3: ibh_id = 4361; break;
  			  case 4: ibh_id = 4363; break;
  			  case 5: ibh_id = 4364; break;
  			  case 6: ibh_id = 1360; break;
  			  case 7: ibh_id = 1286; break;
  			  case 8: ibh_id = 4365; break;
  			  case 9: ibh_id = 4362; break;
  			  case 10: ibh_id = 1103; break;
        default:
          println("invalid marker-id!");
          break;
			  }
				return ibh_id;
		}

		/**
		 * Returns the label parts from the cached element or, if uncached, from the server's
		 * short_info endpoint.
		 */
		public String[] getLabel(int ibh_id) {

			if (people_friends.containsKey(ibh_id)) {
				xml = (XMLElement)people_friends.get(ibh_id);
			}
			else  {
				String url = SERVER+"/touchtable/short_info/"+ibh_id;
				xml = new XMLElement(u,url);
				println("ERROR: xml-label from server for "+ibh_id);
			}
			
			
			// Order is full_name, surname, given_names. An element lacking the full name yields null
			// in that slot, one lacking a name part an empty string.
			String[] p = new String[3]; 
			p[0] = xml.getStringAttribute("full_name");
			p[1] = xml.getStringAttribute("surname","");
			p[2] = xml.getStringAttribute("given_names","");
			
			return p;
		}

		
		/**
		 * Returns a details element from the cache or the server's info endpoint; PersonPanel
		 * reads its first three children as summary, vitae and timeline periods.
		 */
		public XMLElement getInfo(int ibh_id) {

			if (people_details.containsKey(ibh_id)) {
				xml = (XMLElement)people_details.get(ibh_id);
			}
			else  {
				String url = SERVER+"/touchtable/info/"+ibh_id;
				xml = new XMLElement(u,url);
				println("ERROR: xml-info from server for "+ibh_id);
			}
			
			return xml;
		}

		
		/**
		 * Asks the server for paths between two persons: each child is one path, and the ids of
		 * its children go into an int[6], where unused slots stay 0. addMarkerPerson stops reading
		 * a path at the first 0.
		 */
		public ArrayList getConnectionBtw(Person p, Person t) {
	 
		  ArrayList intermediates = new ArrayList();
		  
		  String url = SERVER+"/touchtable/get_connection_btw?person="+p.ibh_id+"&person_target="+t.ibh_id;
			xml = new XMLElement(u,url);
			int k = xml.getChildCount();
			for (int i=0; i<k; i++) {
				XMLElement i_person = xml.getChild(i);
	      int l = i_person.getChildCount();
	      int[] nodes = new int[6];
	      for (int j=0; j<l; j++) {
	        XMLElement e = i_person.getChild(j);
	        nodes[j] = e.getIntAttribute("id");
	      }
	      intermediates.add(nodes);
			}
			return intermediates;
		  
		}
    
		/**
		 * Returns a flat list of triples for each friend: the id as a String, the comma-separated
		 * type ids (null if absent) and the note text; callers step through it by 3.
		 */
		public ArrayList getFriends(Person p) {

			int ibh_id = p.ibh_id;
			ArrayList friends = new ArrayList();

			if (people_friends.containsKey(ibh_id)) {
				xml = (XMLElement)people_friends.get(ibh_id);
			}
			else  {
				String url = SERVER+"/touchtable/friends/"+p.ibh_id;
				xml = new XMLElement(u,url);
				println("xml from server for "+ibh_id);
			}
			
			
			int k = xml.getChildCount();
			for (int i=0; i<k; i++) {
				XMLElement f = xml.getChild(i);
				String fid = f.getStringAttribute("id");
				String types = f.getStringAttribute("types");
				String note = f.getContent();
				friends.add(fid);
				friends.add(types);
				friends.add(note);
			}
			
			return friends;
		}

	}


	/**
	 * Contract PanelController relies on: draw at an offset, report the height used for stacking,
	 * and take forwarded TUIO cursor events.
	 */
	public interface AbstractPanel {

		public void draw(float x, float y);
    public float getHeight();
    public String getType();
    public int getID();
    public float x();
    public float y();
    public int getAge();

    public void addTouch(TuioCursor tobj);
    public void updateTouch(TuioCursor tobj);
    public void removeTouch(TuioCursor tobj);
	}


  /**
   * Keeps a history of detail panels, each tied to the cursor session that opened it, stacks the
   * visible ones upward from the bottom edge, and forwards cursor events to them. MAX_PANELS sets
   * how many panels no longer held by a finger stay visible.
   */
  class PanelController {
    float fontscale;
    int x,y,w,h;
    int MAX_PANELS = 1;
    ArrayList history;
    DataProvider d;
    
    
    PanelController(PApplet u, DataProvider dataProvider) {

      // Equals 1 when app_scale is 1 and grows as the scale shrinks.
      fontscale = 1.0f/app_scale;
      
      x = 0;
      y = screen_height;  // bottom of panels
      w = screen_width-100; // not used
      h = 200; // not used
      
      history = new ArrayList();
      d = dataProvider;
      
    }

  	/**
  	 * Panels are stacked upward: with height 160 the first is drawn at -160 and the next at
  	 * -160-155 = -315, so neighbours overlap by 5 px.
  	 */
  	public void draw() {

  		pushMatrix();
    		translate(x, y);
    		tint(255);
    		
    		float y_off = -160;

    		for(int i=0; i < history.size(); i++) {
    			HistoryItem item = (HistoryItem) history.get(i);
    			if (item.visible || item.active) {
    				item.panel.draw(0,y_off + 0);
    				y_off -= (item.panel.getHeight()-5);
    			}
    		}

  		popMatrix();
  	}

    // call to load a new person
  	public void loadPerson(int ibh_id,long sessionId) {

  		PersonPanel panel;
  		
  		for(int i = history.size()-1; i >=0; i--) {
  			HistoryItem item = (HistoryItem) history.get(i);
  			if (item.panel.getType()=="Person" && item.active) {
  			}
  		}
  		// hide inactive items that are still visible
  		for(int i = history.size()-1; i >=0; i--) {
  			HistoryItem item = (HistoryItem) history.get(i);
  			if (!item.active && item.visible) {
  				item.setVisible(false);
  			}
  		}
      panel = new PersonPanel(this,ibh_id);
      // The session id is stored so removeTouch can mark this panel inactive when that finger
      // lifts.
      history.add(new HistoryItem(sessionId, panel));
  	}

  	
    public void addTouch(TuioCursor tobj) {
      for (int i=history.size()-1; i>=0; i--) {
  		HistoryItem item = (HistoryItem) history.get(i);
       if (item.visible) item.panel.addTouch(tobj);
      }
    }
    
    public void updateTouch(TuioCursor tobj) {
      for (int i=history.size()-1; i>=0; i--) {
  		HistoryItem item = (HistoryItem) history.get(i);
       if (item.visible) item.panel.updateTouch(tobj);
      }
    }
    
    /**
     * Marks the panels of the lifted cursor inactive, drops panels that are both inactive and
     * hidden, then recomputes visibility from newest to oldest. visible_panels starts at
     * MAX_PANELS and goes down once for each active panel, so with MAX_PANELS 1 and no active
     * panel the newest panel stays visible and older ones are hidden.
     */
    public void removeTouch(TuioCursor tobj) {

  		int visible_panels = MAX_PANELS;

  		for(int i = history.size()-1; i >=0; i--) {
  			HistoryItem item = (HistoryItem) history.get(i);
  			if (item.tuio_sessionID==(tobj.getSessionID())) {
  				item.active = false;
  			}
  			// count visible panels
  			if (item.active) visible_panels--;
  			// delete existing & inactive items
  			if (!item.active && !item.visible) {
  				// Safe inside the loop because it runs backwards, so lower indices are not
  				// shifted.
  				history.remove(i);
  			}
  		}

  		// reset visibilities
  		for(int i = history.size()-1; i >=0; i--) {
  			HistoryItem item = (HistoryItem) history.get(i);
  			// A panel stays visible while the remaining count is above MAX_PANELS-1 or while a
  			// finger holds it; the count drops for each panel passed, so older ones run out first.
  			item.setVisible((visible_panels > MAX_PANELS-1)||(item.active));
  			visible_panels--;
  		}

  		// finally, issue touch-removal for all visible panels
  		for (int i=history.size()-1; i>=0; i--) {
  			HistoryItem item = (HistoryItem) history.get(i);
  			if (item.visible) item.panel.removeTouch(tobj);
  		}
      
    }
    
    /**
     * Clears the list without calling setVisible, so no removePerson message is sent for these
     * panels.
     */
    public void removeAll() {
      history.clear();
    }
    
    

  } // PanelController class




	/**
	 * Shows one person's details as a 160 px strip: a pre-rendered static layer with headings and
	 * frames, two scrolling TextPanes (summary and vitae) and a third pane that scrolls a Timeline
	 * image. Touches are turned into coordinates relative to the strip and passed to all three
	 * panes.
	 */
	class PersonPanel implements AbstractPanel {

		DataProvider d;
		String status;
		int ibh_id;

		PGraphics staticLayer;
		PGraphics periodsLayer;
		
		TextPane tpSummary;
		TextPane tpSummaryVitae;
		TextPane tpPeriods;

		float x;
		float y;
		PVector controllerPos;
		
		int w = screen_width;
		int h = 160;
		int age;
		/**
		 * Column edges in panel pixels; text panes start col_padding to the right of an edge and
		 * end 10 px before the next. For the summary: x = 0+45, width = 250-0-45-10 = 195.
		 */
		int[] colstart = {-550,0,250,500,1024};
		int col_padding = 45;
		
		PersonPanel(PanelController controller, int _ibh_id) {

			ibh_id = _ibh_id;
			println("PersonPanel " + ibh_id);
			d = controller.d;
			// Tells the socket client to load the same person while the panel is being built.
			d.send2flash("loadPerson:"+ibh_id);
			
			controllerPos = new PVector(controller.x,controller.y);
			
			XMLElement info = d.getInfo(ibh_id);
  		
  		// things from the xml
  		String name = info.getStringAttribute("full_name");
  		String subtitle = info.getStringAttribute("subtitle");
  		String birth = info.getStringAttribute("birth_string");
  		String death = info.getStringAttribute("death_string");
  		String upd8 = info.getStringAttribute("updated_on");
  		String authors = info.getStringAttribute("authors");

  		
  		String columnone = name+"\n"+subtitle+"\n* "+birth+"\n\u2020 "+death;
  		
  		columnone += "\n\nAutoren des Eintrags: \n"+authors+"\nzuletzt aktualisiert am "+upd8;

      // Buffer for the vertical headings, drawn once and then copied into staticLayer.
      PGraphics vertical = createGraphics(w,h,JAVA2D);

      // create a quick backgroundlayer
      vertical.beginDraw();
      vertical.fill(255);   // to create the vertical fonts

      // After a -90° rotation a point (a, b) lands at (b, -a), so text placed at (-h+19, col+24)
      // appears at x = col+24, 19 px above the bottom, reading upward.
      vertical.rotate(-PI/2);
      vertical.textFont(bndfont,13);
      vertical.text("PERSÖNLICHE DATEN",-h + 19,colstart[0]+24);
      vertical.text("BEDEUTUNG",-h + 19,colstart[1]+24);
      vertical.text("KURZBIOGRAFIE",-h + 19,colstart[2]+24);
      vertical.text("BIOGRAFIE",-h + 19,colstart[3]+24);
      vertical.endDraw();
      

  		staticLayer = createGraphics(w,h,P2D);

  		// draw the static background
  		staticLayer.beginDraw();
  		staticLayer.background(0);
  		staticLayer.image(vertical,0,0);
  		staticLayer.fill(255);
  		staticLayer.stroke(255);
  		staticLayer.strokeWeight(1);
  		staticLayer.line(0,0,w,0);
  		staticLayer.line(0,h-1,w,h-1);
  		staticLayer.line(colstart[0],0,colstart[0],h);
  		staticLayer.line(colstart[1],0,colstart[1],h);
  		staticLayer.line(colstart[2],0,colstart[2],h);
  		staticLayer.line(colstart[3],0,colstart[3],h);
  		staticLayer.line(colstart[0]+30,0,colstart[0]+30,h-20);
  		staticLayer.line(colstart[1]+30,0,colstart[1]+30,h-20);
  		staticLayer.line(colstart[2]+30,0,colstart[2]+30,h-20);
  		staticLayer.line(colstart[3]+30,0,colstart[3]+30,h-20);

  		
  		// draw the masks
      staticLayer.noFill();
      staticLayer.stroke(255);
      staticLayer.strokeWeight(1);

  		staticLayer.rect(colstart[2]-15,15,5,h-35);
  		
  		// draw the scrollbar frames
  		staticLayer.rect(colstart[2]-15,15,5,h-35);
      staticLayer.rect(colstart[3]-15,15,5,h-35);
      staticLayer.rect(colstart[4]-15,15,5,h-35);

      // draw the personlabel
  		int text_xPos = colstart[0]+col_padding;
  		staticLayer.textLeading(12);
  		staticLayer.textFont(bndfont,12);
  		staticLayer.textMode(SCREEN);
  		staticLayer.text(columnone,text_xPos,27);
  		
  		staticLayer.endDraw();
  		
  		// Child 0 of the details element feeds the summary pane and child 1 the vitae pane.
  		tpSummary = new TextPane(info.getChild(0).getContent(), colstart[1]+col_padding,15,colstart[2]-colstart[1]-col_padding-10,h-35);
  		tpSummaryVitae = new TextPane(info.getChild(1).getContent(),colstart[2]+col_padding,15,colstart[3]-colstart[2]-col_padding-10,h-35);
  		
  		// setup a timeline
  		XMLElement periods = info.getChild(2);
  		// For the periods column the timeline width is 1024-500-45-10 = 469 px.
  		Timeline timeline = new Timeline(periods, colstart[3]+col_padding,15,colstart[4]-colstart[3]-col_padding-10);
  		periodsLayer = timeline.getImage();
  		tpPeriods = new TextPane("-",colstart[3]+col_padding,15,colstart[4]-colstart[3]-col_padding-10,h-35);
  		
  		// slide the timeline
  		tpPeriods.textG = periodsLayer;
  		tpPeriods.textH = timeline.h;
  		tpPeriods.initSlider();
  		tpPeriods.drawText();

  		age = 0;
		}

		public int getAge() {return age;}
		public String getType() {return "Person";}
		public int getID() {return ibh_id;}


		/**
		 * Stores the offset the controller passes in, because touch tests need the panel's
		 * position from the last frame.
		 */
		public void draw(float _x, float _y) {
			x = _x;
			y = _y;
			pushMatrix();
			translate(x, y);
			tint(255);
			image(staticLayer,0,0);
      tpSummary.draw();
      tpSummaryVitae.draw();
      tpPeriods.draw();

			popMatrix();
			age++;
      
		}


		public float getHeight() {return h;}
		public float x() {return x;}
		public float y() {return y;}


    public void addTouch(TuioCursor tobj) {

  		PVector coord = new PVector(tobj.getX()*screen_width,tobj.getY()*screen_height);
  		PVector pos = new PVector(x,y);
  		// The controller translates panels to (0, screen_height), so that origin is added; the
  		// first panel, drawn at y -160, covers screen rows 608 to 768.
  		pos.add(controllerPos); // all rects are relative to the pane
      PVector size = new PVector(w,h);
  		
  		if (inRect(coord,pos,size)) {

        // Each pane receives the point relative to the panel and checks its own rectangle.
        tpSummary.addTouch(tobj.getSessionID(), PVector.sub(coord, pos));
        tpSummaryVitae.addTouch(tobj.getSessionID(), PVector.sub(coord, pos));
        tpPeriods.addTouch(tobj.getSessionID(), PVector.sub(coord, pos));
  
  		}

      
    }
    
    public void updateTouch(TuioCursor tobj) {

      PVector coord = new PVector(tobj.getX()*screen_width,tobj.getY()*screen_height);
      PVector pos = new PVector(x,y);
      pos.add(controllerPos); // all rects are relative to the pane
      PVector size = new PVector(w,h);
      
      if (inRect(coord,pos,size)) {
        tpSummary.updateTouch(tobj.getSessionID(), PVector.sub(coord, pos));
        tpSummaryVitae.updateTouch(tobj.getSessionID(), PVector.sub(coord, pos));
        tpPeriods.updateTouch(tobj.getSessionID(), PVector.sub(coord, pos));


      }
      
    }
    
    /**
     * Sent without a bounds test, since a finger may lift outside the panel and each pane must
     * still let go of it.
     */
    public void removeTouch(TuioCursor tobj) {

      // no coord or pos is necessary when it goes away
      tpSummary.removeTouch(tobj.getSessionID());
      tpSummaryVitae.removeTouch(tobj.getSessionID());
      tpPeriods.removeTouch(tobj.getSessionID());

    }
    
    
	}


	/**
	 * Renders a person's periods into one tall image: each period gets a year ruler from 1866 to
	 * 1995, a white bar for its span, its summary and its wrapped description. The constructor
	 * measures the layout (bar x positions, total height h, start offsets) and getImage draws it;
	 * the arrays hold up to 200 periods.
	 */
	class Timeline {

		int x,y,w,h;
		float[] xBegin = new float[200];
		float[] xEnd = new float[200];
		int[] yStart = new int[200];
		String[] summary = new String[200];
		String[] description = new String[800];

		float xMin,xMax;

		int yearStart = 1866;
		int yearEnd = 1995;

		int yearBirth,yearDeath;
		int numPeriods;

		Timeline(XMLElement timeline, int _x, int _y, int _w) {

			x = _x;
			y = _y;
			w = _w;

			
			yearBirth = timeline.getIntAttribute("birth_y");
			yearDeath = timeline.getIntAttribute("death_y");

			if (yearDeath-yearBirth==0) {
				yearBirth = 1850;
				yearDeath = 1970;
			}

			// Birth and death pixel positions use the raw attributes, not the substituted years
			// above.
			xMin = time2pix(timeline.getIntAttribute("birth_y"),timeline.getIntAttribute("birth_d"));
			xMax = time2pix(timeline.getIntAttribute("death_y"),timeline.getIntAttribute("death_d"));

      h = 0;
			numPeriods = timeline.getChildCount();
			for (int i=0; i<numPeriods; i++) {
				XMLElement eachPeriod = timeline.getChild(i);

				summary[i] = eachPeriod.getStringAttribute("summary");
				String fullDesc = eachPeriod.getStringAttribute("description");
				description[i] = wordWrap(fullDesc,w-30);
				xBegin[i] = time2pix(eachPeriod.getIntAttribute("begin_y"),eachPeriod.getIntAttribute("begin_d"));
				xEnd[i] = time2pix(eachPeriod.getIntAttribute("end_y"),eachPeriod.getIntAttribute("end_d"));
				// Each period takes 50 px plus 13 px for each wrapped line, counting the empty
				// piece after wordWrap's trailing newline; yStart[i] is where period i+1 begins.
				h += 50 + split(description[i],"\n").length*13;
				yStart[i] = h;
			}
			
		}

		public PGraphics getImage() {

			PGraphics timelineLayer = createGraphics(w,h,JAVA2D); 
			timelineLayer.beginDraw();
				// The first period is drawn at y 0 and each later one at the yStart of the period
				// before it.
				int nextYstart = 0;

				for (int i=0; i<numPeriods; i++) {

  				timelineLayer.pushMatrix();
  				timelineLayer.translate(0,nextYstart);

				timelineLayer.stroke(170);
				timelineLayer.strokeWeight(1);
				timelineLayer.beginShape(LINES);
				for (int year = yearStart; year < yearEnd; year++) {
					float pos = time2pix(year,0);
					timelineLayer.vertex(pos,12);
					// Ticks run from y 12 up to 0 for centuries, to 4 for quarter centuries and to
					// 8 for other years.
					if (year % 100 == 0) timelineLayer.vertex(pos,0);
					else if(year % 25 == 0) timelineLayer.vertex(pos,4);
					else timelineLayer.vertex(pos,8);
				}
				timelineLayer.endShape();

				timelineLayer.fill(170);
        timelineLayer.textFont(verdanafont,7);
        timelineLayer.textLeading(7);
				for (int year = yearStart; year < yearEnd; year++) {
					if (year % 25 == 0) timelineLayer.text(year,time2pix(year,0)+2,6);
				}
				
				timelineLayer.fill(255);
				timelineLayer.noStroke();
				timelineLayer.beginShape();
				timelineLayer.vertex(xBegin[i],9);
				timelineLayer.vertex(xEnd[i],9);
				timelineLayer.vertex(xEnd[i],12);
				timelineLayer.vertex(xBegin[i],12);
				timelineLayer.endShape();

				timelineLayer.fill(255);
        timelineLayer.textFont(bndfont,12);
				timelineLayer.textLeading(13);
				timelineLayer.text(summary[i],0,27);
  			timelineLayer.fill(170);
  			timelineLayer.text(description[i],0,42);
  			nextYstart = yStart[i];
  			timelineLayer.popMatrix();
        
				}
				
  		timelineLayer.endDraw();
			
			return timelineLayer;
			
		}

		
		/**
		 * Maps a year and a day offset linearly onto 0..w-30 px with integer math; with w 469,
		 * 1900 day 0 gives 12410*439/47085 = 115 px.
		 */
		public float time2pix(int y, int d) {
			int pos = (y-yearStart)*365 + d;
			return pos*(w-30)/((yearEnd - yearStart)*365);
		}

		/**
		 * Greedy wrap measured with the sketch's current font: widths add up character by
		 * character, and when a line exceeds max_width it breaks at the last blank, or at the
		 * current character if no blank was seen. The blank moves to the next line and is stripped
		 * there; a newline ends a line early. With 10 px characters and width 40, "ab cd ef"
		 * becomes "ab\ncd\nef\n". Each break restarts the scan at 0, and when the budget of twice
		 * the length runs out, the rest is appended unwrapped.
		 */
		public String wordWrap(String input,int max_width) {
		 String result = "";
		 float line_width = 0;

		 int last_blank=0; // position of the last blank
		 int safeguard = input.length()*2; // limits the number of iterations
		 
		 int cursor = 0; // position in input string 


		 while (cursor<input.length() && safeguard > 0 ) {

			 char last_char = input.charAt(cursor);
			 line_width+=textWidth(last_char);
 			 
			 if (last_char==' ') last_blank = cursor;

			 if (line_width > max_width) {       // check for max width
				 	if (last_blank==0) last_blank = cursor;
				 	String newline = input.substring(0,last_blank);
				 	if (newline.length()>0 && newline.charAt(0) == ' ') newline = newline.substring(1,newline.length());
				 	result += newline + "\n";
				 	input = input.substring(last_blank,input.length());
				 	cursor = 0;
				 	line_width = 0;
				 	last_blank = 0; // end of line
			 }
			 else {
			   if (last_char == '\n') {
         	 String newline = input.substring(0,cursor);
         	 if (newline.length()>0 && newline.charAt(0) == ' ') newline = newline.substring(1,newline.length());
         	 result += newline + "\n";
           input = input.substring(cursor+1,input.length()); // +1 => skip the newline 
           cursor = 0;
           line_width = 0;
			   }
			   else cursor++;
			 }
			 safeguard--;
		 }
		 
		 // final piece of string
		 if (input.length()>0 && input.charAt(0) == ' ') input = input.substring(1,input.length());	

		 result += input + "\n";
		 
		 return result;
		 
		}
		
	}



  /**
   * Links a panel to the cursor session that opened it; active means the finger is still down,
   * visible means the panel is drawn and receives touches.
   */
  class HistoryItem {
    long tuio_sessionID;

    AbstractPanel panel;

    boolean active;

    boolean visible;

    HistoryItem(long tobjSessionID, AbstractPanel pnl) {
      tuio_sessionID = tobjSessionID;
      panel = pnl;

      this.visible = true;
      active = true;

    }

    /**
     * Sends removePerson only on a change from visible to hidden, so hiding an already hidden
     * panel sends nothing.
     */
    public void setVisible(boolean flag) {
      if (!flag && this.visible) {
        dataProvider.send2flash("removePerson:" + panel.getID());
      }
      this.visible = flag;
    }
  }



  /**
   * Animated text box that follows a cursor or sits at a fixed point and registers itself in the
   * tooltips map; draw calls tick, which steps through the phases grow width, fade text in, pause,
   * fade text out, shrink, and then removes the entry. durations gives each phase's length in
   * frames, indexed by phase.
   */
  class ToolTip {
    int PADDING = 10;
    float FONTSIZE = 12;
    int FONTCOLOR = color(255);
    float TEXTLEADING = FONTSIZE*1.3f;
    int MAX_WIDTH = 100;
    /**
     * Frames for phases 0 to 5: 4 to grow, 4 to fade in, 100 to pause, 15 to fade out, 15 to
     * shrink.
     */
    int[] durations = {0,4,4,100,15,15};

    Person p;
    TuioCursor tcur;

    String label = "";

    boolean visible;
    float fade = 0;
    float wScale = 0;
    float w,h;
    int age,timeDiff;
    int phase = 0;
    PVector pos;

	  int id;
    
		ToolTip(String _label) {

			textFont(bndfont,FONTSIZE);
			// The font is set first because wordWrap and textWidth measure with the current font.
			label = wordWrap(_label,MAX_WIDTH);
			w = max(textWidth(label), MAX_WIDTH) + PADDING*2;
			// wordWrap always ends with a newline, so split counts one more piece; two text lines
			// give 3*15.6 + 3 + 20 = 69.8 px.
			h = (split(label,"\n").length) * TEXTLEADING+(FONTSIZE/4) + PADDING*2; // multiline text
			
		}


		ToolTip(String _label, int _max_width) {

		  textFont(bndfont,FONTSIZE);
			label = wordWrap(_label,_max_width);
			w = max(textWidth(label), _max_width) + PADDING*2;
			h = split(label,"\n").length * TEXTLEADING+(FONTSIZE/4) + PADDING*2; // multiline text

		}

		/**
		 * Registers under the given id rather than a session id, and that id is what tick removes
		 * later because tcur stays null.
		 */
		public void setStaticPosition(float x, float y, int _id) {
      pos = new PVector(x,y);
		  setVisible(true);
		  id = _id;
		  tooltips.put(id,this);
		}
		
		
		public void draw() {


			// Keeps drawing after being hidden until the fade-out phases return phase to 0.
			if (visible || phase > 0) {
				
				tick();
				PVector position = new PVector();
				if (tcur!=null) position = new PVector(tcur.getX()*screen_width,tcur.getY()*screen_height);
				else if (pos!=null) position = pos;

				// Tries above-right, above-left, below-right and below-left of the anchor in that
				// order; if none fits, the box is drawn at the anchor itself.
				if (position.x + w < width && position.y - h > 0)		position = new PVector(position.x,position.y - h);    // tooltip on top
				else if (position.x - w>0 && position.y - h > 0)		position = new PVector(position.x - w,position.y - h);   // tooltip on top left
				else if (position.x + w < width && position.y + h < height)		position = new PVector(position.x,position.y);   // tooltip bottom right
				else if (position.x - w > 0 && position.y + h < height)		position = new PVector(position.x - w,position.y);   // tooltip bottom left

				pushMatrix();
				translate(position.x,position.y);
        fill(50);
  			// wScale runs 0..100, so the background grows and shrinks as a percentage of the full
  			// width.
  			rect(0,0,w*wScale/100,h);
        fill(FONTCOLOR,fade);
        textFont(bndfont,FONTSIZE);
        textLeading(TEXTLEADING);
        text(label,PADDING,PADDING+FONTSIZE);
				popMatrix();

			}
		}


		/**
		 * Showing restarts at phase 1. Hiding during the pause jumps to the fade-out; hiding
		 * earlier lets the fade-in finish, then the phase 3 pause of 100 frames runs before fading
		 * out.
		 */
		public void setVisible(boolean flag) {
		  visible = flag;
		  if (flag) {
        age = 0;
        phase = 1;
        timeDiff = age;
		  }
		  else {
		    if (phase == 3) phase = 4;
		    timeDiff = age;
		  }
		}

		/**
		 * Keys the tooltip by the cursor's session id, so updateTuioCursor and removeTuioCursor
		 * can find it.
		 */
		public void addTouch(TuioCursor t) {
      tcur = t;
      setVisible(true);
      tooltips.put(t.getSessionID(),this);
		}
		
		
		public void updateTouch(TuioCursor t) {
		  tcur = t;
		}
		
		
		public void removeTouch(TuioCursor t) {
		      setVisible(false);
		}
		
		
		/**
		 * diff counts frames since the current phase began; a phase ends once diff exceeds its
		 * duration, so the 4-frame grow lasts until diff reaches 5. Cubic.easeInOut takes time,
		 * start, change and duration and returns 0..100 here.
		 */
		public void tick() {
			int diff = age - timeDiff;

			if (phase == 1) {      // width animation fade-in
        wScale = Cubic.easeInOut((float)diff, 0, 100, durations[phase]);
        fade = 0;
        if (diff > durations[phase]) {
          phase = 2;
          timeDiff = age;
        }
			}
			else if (phase == 2) { // fade text in
        wScale = 100;
        fade = Cubic.easeInOut((float)diff, 0, 100, durations[phase]);
        if (diff > durations[phase]) {
          phase = 3;
          timeDiff = age;
        }
			}
			else if (phase == 3 && !visible) {      // pause
        if (diff > durations[phase]) {
          phase = 4;
          timeDiff = age;
        }
			}
      else if (phase == 4) { // fade text out
        fade = 100 - Cubic.easeInOut((float)diff, 0, 100, durations[phase]);
        if (diff > durations[phase]) {
          phase = 5;
          timeDiff = age;
        }
      }
      else if (phase == 5) { // width animation fade-out
        wScale =100 - Cubic.easeInOut((float)diff, 0, 100, durations[phase]);
        if (diff > durations[phase]) {
          phase = 0;
          // At the end the entry is removed under the key it was added with, the session id if a
          // cursor is set, otherwise the static id.
          if (tcur!=null) tooltips.remove(tcur.getSessionID());  // clean-up hash-map table
          else tooltips.remove(id);
        }
      }
		  age++;
		}

    /**
     * Same wrapping routine as Timeline.wordWrap, measured with the font set in the constructor.
     */
    public String wordWrap(String input, int max_width) {
      String result = "";
      float line_width = 0;

      int last_blank=0; // position of the last blank
      int safeguard = input.length()*2;  // avoid infinite loop

      int cursor = 0;


      while (cursor<input.length() && safeguard > 0 ) {

        char last_char = input.charAt(cursor);

        line_width += textWidth(last_char);

        if (last_char==' ') last_blank = cursor;

        if (line_width > max_width) {       // check for max width
          if (last_blank==0) last_blank = cursor;
          String newline = input.substring(0,last_blank);
          if (newline.length()>0 && newline.charAt(0) == ' ') newline = newline.substring(1,newline.length());
          result += newline + "\n";
          input = input.substring(last_blank,input.length());
          cursor = 0;
          line_width = 0;
          last_blank = 0; // end of line
        }
        else {
          if (last_char == '\n') {
            String newline = input.substring(0,cursor);
            if (newline.length()>0 && newline.charAt(0) == ' ') newline = newline.substring(1,newline.length());
            result += newline + "\n";
            input = input.substring(cursor+1,input.length()); // +1 => skip the newline 
            cursor = 0;
            line_width = 0;
          }
          else cursor++;
        }
        safeguard--;
      }
      // final piece of string
      if (input.length()>0 && input.charAt(0) == ' ') input = input.substring(1,input.length());	
      result += input + "\n";

      return result;

    }

  } // ToolTip class



  /**
   * Scrollable text window: the whole text is rendered once into textG, and drawText copies it at
   * offset scrollY into the w×h maskG, which draw shows with a scrollbar knob. Scrolling eases
   * scrollY toward targetScrollY, and a single grabbing cursor drags the target.
   */
  class TextPane {

    int padding = 20;
    float fontSize = 12;
    /**
     * 1.6 times the font size, 19.2 px for 12 pt text, used both as leading and for the height
     * estimate.
     */
    float _textLeading = fontSize*1.6f; // spacing between paragraphs
    int textColor = color(255);
    int backgroundColor = color(0);

    boolean showLessIndicator = false;
    boolean showMoreIndicator = false;
    boolean visible;

    int sliderH; // sliderheight
    String t; // output

    int x,y,w,h,textH,pageH;

    PGraphics textG, maskG;

    float scrollY, targetScrollY;
    float knobPos, knobH;

    long cursorId = -1;
    PVector cursorStart;


    TextPane(String _t, float _x, float _y, float _w, float _h) {
      x = PApplet.parseInt(_x);
      y = PApplet.parseInt(_y);
      w = PApplet.parseInt(_w);
      sliderH = PApplet.parseInt(_h);
      h = PApplet.parseInt(_h);
      // Visible height of the window; the scroll range is from 0 down to -textH+pageH.
      pageH = h;
      maskG = createGraphics(w,h,JAVA2D);

      setText(_t);

      visible = true;
    }

    // sets Text and formats it to box width
    public void setText(String _t) {

      // A null text hides the pane and then renders an empty string, so the fields stay usable.
      if (_t == null) {
        setVisible(false);
        _t = "";
      }

      scrollY = 0;
      targetScrollY = 0;

      textFont(bndfont,fontSize);

      t = wordWrap(_t,w-padding*2);  // chunk into lines

      // Adds 1.5 lines of margin; 5 pieces from split give 6.5*19.2 = 124.8, stored as 124.
      textH = PApplet.parseInt(( split(t,"\n").length + 1.5f )  * _textLeading);

      // The buffer is padding wider on both sides than the window, and the text starts at
      // (padding, padding).
      textG = createGraphics( w+padding*2, textH+padding*2,JAVA2D );
      textG.beginDraw();
      textG.fill(textColor);
      textG.textFont(bndfont,fontSize);
      textG.textLeading(_textLeading);
      textG.text(t,padding,padding);
      textG.endDraw();
      initSlider();
      drawText();
    }

    // scrollbar init
    public void initSlider() {
      // Integer math: with sliderH and pageH 125 and textH 500 the knob is 15625/500 = 31 px; text
      // shorter than the window gives a ratio above pageH, so the knob is clamped to the full
      // height.
      knobH = min(pageH,sliderH*pageH/textH);
      knobPos = 0;
    }

    public void draw() {
      if (visible) {
        // Redraws only while scrolling toward the target or while scrollY is past either end.
        if (PApplet.parseInt(targetScrollY - scrollY)!=0||PApplet.parseInt(scrollY)>0||PApplet.parseInt(scrollY)<-textH+pageH) {
          // Moves a quarter of the remaining distance per frame, capped at 6 px.
          scrollY += constrain((targetScrollY-scrollY)/4,-6,6);
          // Past either end the target is pulled back by up to 3 px per frame, so an overscroll
          // eases back into range.
          if (scrollY>0) targetScrollY -= constrain((targetScrollY)*0.5f,0,3);
          else if (scrollY<-textH+pageH)  targetScrollY += constrain( (-textH+pageH-targetScrollY)*0.5f,0,3);
          drawText();
          // Maps the scroll range onto the knob's travel from 0 to sliderH-knobH.
          knobPos = map(scrollY,0,-textH+pageH,0,sliderH-knobH);
        }

        pushMatrix();
          translate(x,y);
          tint(255);
          image(maskG,0,0);

          drawIndicators();

           // draw y-scrollbar
           noStroke();
           fill(255);
            rect(w-4,knobPos,4,knobH);
            
        popMatrix();
      }
    }

    public boolean up() { return scroll(-pageH);  }
    public boolean down() { return scroll(pageH);  }
    /**
     * Jumps at once, clamped to the range; returns whether scrollY changed.
     */
    public boolean go(float s) {
      float old_scrollY = scrollY;
      scrollY = constrain(scrollY+s,-textH+pageH,0);
      drawText();
      if (old_scrollY!=scrollY) return true;
      else return false;
    }

    public boolean goTo(float s) {
      if (scrollY==s) return false;
      scrollY = constrain(s,-textH+pageH,0);
      drawText();
      return true;
    }
    
    public boolean goTop() {
      targetScrollY = 0;
      drawText();
      return true;
    }
    
    public boolean scroll(float s) { 
      // The target may overshoot either end by 20 px; draw then pulls it back.
      targetScrollY = constrain(scrollY+s,-textH+pageH-20,20);
      return true;
    }


    public void addTouch(long _cursorId, PVector pos){
      // Only a touch inside the pane's rectangle, in panel coordinates, grabs it; a later touch
      // inside replaces the held cursor.
      if (pos.x > x && pos.x < x+w && pos.y > y && pos.y < y+h) {
        cursorId = _cursorId;
        cursorStart = pos;  // first event, get cursor position
      }
    }
    public void updateTouch(long _cursorId, PVector pos) {
      if (cursorId == _cursorId) {
        // Finger movement is multiplied by 10, so 3 px down moves the target 30 px down.
        scroll((pos.y - cursorStart.y)*10);
        cursorStart = pos; // remember the last cursor position
      }
    }
    public void removeTouch(long _cursorId){
      if (cursorId == _cursorId) cursorId = -1;
    }


    public void setVisible(boolean flag) {
      visible = flag;
    }

    public void drawIndicators() {
      // cursorId is -1 when no finger holds the pane; while one does, a faint arrow image is shown
      // in the middle.
      if (cursorId!=-1) {
        tint(255,70);
        image(arrowTextPaneImage,w/2 - 35,h/2 - 50);
      }

    }

    public void drawText() {
      maskG.beginDraw();
      // The background uses alpha 3 before the text image is copied in at scrollY.
      maskG.background(backgroundColor,3);
      maskG.image(textG,0,scrollY);
      maskG.endDraw();

      showLessIndicator = scrollY<-1;
      showMoreIndicator = scrollY >-textH+pageH+1;

    }


    // cutt input text -> return same text but wordwrapped
    public String wordWrap(String input,int max_width) {
      String result = "";
      float line_width = 0;

      int last_blank=0; // position of the last blank
      int safeguard = input.length()*2; // limits the number of iterations

      int cursor = 0; // position in input string 


      while (cursor<input.length() && safeguard > 0 ) {

        char last_char = input.charAt(cursor);
        line_width+=textWidth(last_char);

        if (last_char==' ') last_blank = cursor;

        if (line_width > max_width) {       // check for max width
          if (last_blank==0) last_blank = cursor;   // handle single words exceeding max width 
          String newline = input.substring(0,last_blank);
          if (newline.length()>0 && newline.charAt(0) == ' ') newline = newline.substring(1,newline.length());
          result += newline + "\n";
          input = input.substring(last_blank,input.length());
          cursor = 0;
          line_width = 0;
          last_blank = 0; // end of line
        }
        else {
          if (last_char == '\n') {
            String newline = input.substring(0,cursor);
            if (newline.length()>0 && newline.charAt(0) == ' ') newline = newline.substring(1,newline.length());
            result += newline + "\n";
            input = input.substring(cursor+1,input.length()); // +1 => skip the newline 
            cursor = 0;
            line_width = 0;
          }
          else cursor++;
        }
        safeguard--;
      }

      // final piece of string
      if (input.length()>0 && input.charAt(0) == ' ') input = input.substring(1,input.length());	
      result += input + "\n";

      return result;
    }


  }



	/**
	 * Holds the person nodes and their links and wraps one Traer ParticleSystem: marker persons
	 * are fixed particles, friends are free particles pulled by springs and pushed apart by
	 * pairwise negative attractions. Lookups are linear scans over people by person id or marker
	 * id.
	 */
	public class Network {

		DataProvider dataProvider;

		ArrayList people = new ArrayList();
		ArrayList relationships = new ArrayList();

		Boolean show_labels = true;
	  Boolean request_connections = false;

		Person selectedPerson;
		Person dragPerson;
		Person hoverPerson;

		/**
		 * No gravity on any axis and a drag of 1.9.
		 */
		ParticleSystem ps = new ParticleSystem(0, 0, 0, 1.9f);

		public Network(DataProvider my_data_provider) {
			dataProvider = my_data_provider;
		}

		/**
		 * Reuses a node already present for this person (for example one added as a friend) by
		 * giving it the marker id and fixing it; otherwise creates a fixed node. It then adds each
		 * friend as a free node linked by a Relationship.
		 */
		public Person addMarkerPerson(float x, float y, float angle, int fiducial_id) {
		  println("addMarkerPerson");
		  // check if person is already existing
		  int ibh_id = dataProvider.fiducial2ibh_id(fiducial_id);
		  Person p;
			int cIndex = personExistsByIbhID(ibh_id);
			if (cIndex > -1) {
              p = (Person) people.get(cIndex);
              println("convert Marker-Person F:"+fiducial_id);
              p.fiducial_id = fiducial_id;  // restore fiducial-id
              p.p.makeFixed();
		    }
			else {
  			println("New Marker-Person F:"+fiducial_id);
  			p = new Person(x,y,angle,fiducial_id,ibh_id,this);  
      }
			
			// When enabled, it asks the server for paths to every other marker person and chains
			// each path's intermediate ids as friends, starting from the node for the path's
			// second id.
			if (request_connections) {
			  
			  for (int i = 0; i<people.size();i++) {
			    Person t = (Person) people.get(i);
			    if (!t.is_virtual() && t.ibh_id!=p.ibh_id) {
              ArrayList intermediates = dataProvider.getConnectionBtw(p,t);
          for (int j=0; j<intermediates.size(); j++) {
            int[] cb = (int[])intermediates.get(j);
            
            println("\n*** connection "+j+" : "+cb.length+" :: "+cb[1]+" "+cb[2]+" "+cb[3]);
            
            Person ff = (Person) people.get(personExistsByIbhID(cb[1]));  // from_friend
            
            // Reads slots 2 to 4 of the six-slot path and stops at the first 0.
            for (int l = 2; l < cb.length-1; l++) {
              if (cb[l]==0) break;
              Person my_friend = addVirtualPerson(x,y,0,cb[l]);
              println(l+" friend: "+my_friend.label+" ff "+ff.label);
              ff.addFriend(my_friend,new int[] {1},"unbekannt");
              ff = my_friend; 
              println(ff.label+" add "+my_friend.label);
            }
            
          }
			    }
			  }
			}
			
			// add friends
			ArrayList friends = dataProvider.getFriends(p);

			if(friends.size() > 0) {
				for (int i = 0; i < friends.size(); i += 3) {
					int nodeId = PApplet.parseInt((String)friends.get(i));
					// add new friends at positions close to parent
					float r = x + 0.1f - random(0.2f);
					float s = y + 0.1f - random(0.2f);
					Person my_friend = addVirtualPerson(r,s,0,nodeId);
					String types = (String)friends.get(i+1);
					// A friend without type ids is still added as a node but gets no link.
					if (types != null) p.addFriend(my_friend,PApplet.parseInt( split(types,",")),(String)friends.get(i+2));
				}

				return p;
			}

			return p;
		}

		public void updateMarkerPerson (int id, float x, float y, float angle) {
			int cIndex = personExistsByFiducialID(id);
			if (cIndex > -1) {
				Person p = (Person) people.get(cIndex);
				// Moves the fixed particle 10 px above the given point; TUIO updates pass y+30, so
				// the node sits 20 px below the marker's centre.
				p.p.moveTo(x, y-10, 0);
				p.updateRotation(angle);
			}
		}

		/**
		 * Removes the marker's node; when that leaves no marker persons, all remaining friend
		 * nodes are removed too, backwards because remove shrinks the list.
		 */
		public void removeMarkerPerson(int id) {
			int cIndex = personExistsByFiducialID(id);
			if (cIndex > -1) {
				Person p = (Person) people.get(cIndex);
				p.remove();
				println("Person removed F:"+id);
				// check if people are left
				int marker_persons = 0;
				for (int i=0; i < people.size(); i++) {
				  Person px = (Person) people.get(i);
				  if (!px.is_virtual()) marker_persons++;
				}
				if (marker_persons==0) {
          println("last marker => delete all");
				  for (int i=people.size()-1; i >= 0; i--) {
				    Person py = (Person) people.get(i);
				    py.remove();
				  }
				}
				
			}
		}


		/**
		 * Returns the node for this person, creating a free one (marker id 0) only if none exists,
		 * so shared friends become one node.
		 */
		public Person addVirtualPerson(float x, float y, float angle, int ibh_id) {

			Person p;
			// check if person is already existing
			int cIndex = personExistsByIbhID(ibh_id);

			if (cIndex > -1) {
				p = (Person) people.get(cIndex);
			}
			else {
				p = new Person(x,y,angle,0,ibh_id,this); 
			}

			return p;
		}


		public Boolean removeVirtualPerson(int ibh_id) {
      println("remove Virtual-Person "+ibh_id);
      Boolean _removed = false;
			int cIndex = personExistsByIbhID(ibh_id);
			if (cIndex > -1) {
			  ((Person)people.get(cIndex)).remove();
				_removed = true;
			}
			
			return _removed;
		}


		/**
		 * Returns the index of the last match, or -1.
		 */
		public int personExistsByFiducialID(int _id) {
			int result = -1;

			for (int i = 0; i < people.size(); i++) {
				Person p = (Person) people.get(i);
				if (p.fiducial_id==_id) result = i;
			}
			return result;
		}


		public int personExistsByIbhID(int _id) {
			int result = -1;

			for (int i = 0; i < people.size(); i++) {
				Person p = (Person) people.get(i);
				if (p.ibh_id==_id) result = i;
			}
			return result;
		}


		public void setHoverPerson(Person p) {
			hoverPerson = p;
		}

		public void unsetHoverPerson() {
			hoverPerson = null;
		}


		public void setDragPerson(Person p) {
			dragPerson = p;
		}

		public Person getDragPerson() { 
			return dragPerson;
		}


		public ArrayList getPeople() {
			return people;
		}



		/**
		 * Advances the physics one step before drawing, so links and nodes show the updated
		 * positions; links are drawn first so nodes cover their ends.
		 */
		public void draw() {

			ps.tick();
			// draw the relationships
			for (int i = 0; i < relationships.size(); i++) {
				Relationship r = (Relationship) relationships.get(i);
				r.draw();
			}
			
			// draw the people
			for (int i = 0; i < people.size(); i++) {
				Person p = (Person) people.get(i);
				p.draw();
			}

		}



		public void cleanup() {  // removes persons that drifted far off screen

	  	for (int i=0; i < people.size(); i++) {
	  	  Person p = (Person) people.get(i);
	  	  float x = p.p.position().x();
	  	  float y = p.p.position().y();
	  	  // screen is the display size; nodes more than 500 px outside it are removed.
	  	  if (x < -500 || y < -500 || x > screen.width + 500 || y > screen.height + 500) {
	  	    println( "removed by network.cleanup: " + p.ibh_id);
	  	    removeVirtualPerson(p.ibh_id);
	  	  }
	  	}
			    
		}
		
		
    public int countPhysicalPersons() {
      int marker_persons = 0;
      for (int i=0; i < people.size(); i++) {
        Person px = (Person) people.get(i);
        if (!px.is_virtual()) marker_persons++;
      }
      return marker_persons;
    }		
		
	}


	/**
	 * Network node for one person: a particle, its friend list and its label. Marker persons
	 * (fiducial_id > 0) are fixed particles drawn with a picture; others are free and drawn as a
	 * labelled dot. Turning the marker moves selectedFriend through the friends by their direction
	 * around the node.
	 */
	public class Person {

		boolean isSelected = false;
		boolean isHovering = false;
		boolean isDragging = false;
		float lastTouch = 0;    // last particle tick with regard to touchage
		boolean isOpen = true;
		boolean isClosed = false;

    // spring-parameters for the particle-system
		float SPRING_CONSTANT = 0.5f;
		float DAMPING_CONSTANT = 0.12f;
		int RESTLENGTH = 150;

		int MAGNET_CONSTANT = -80000;
		int MAGNET_DISTANCE = 20;
		
		
		Particle p; 
		ParticleSystem ps;
		Network network;

		int fiducial_id;
		int ibh_id;
		int age;
		float angle;
		String label;
		String labelBr;
		int labelWidth;
		float labelFontSize = 12;

    int radiusPhysical = 27;
		int radiusVirtual = 27;

		ArrayList friends = new ArrayList();

		/**
		 * Only marker persons set this, to the friend added last; rotation moves it.
		 */
		Person selectedFriend = null;    // pointer into the friends ArrayList
		

		Person(float x, float y, float _angle, int _fiducial_id, int _ibh_id, Network myNetwork) {

			fiducial_id = _fiducial_id;

			if (_ibh_id > 0) {
				ibh_id = _ibh_id;
			}
			else {
				// A non-positive person id is derived from the marker id instead.
				ibh_id = dataProvider.fiducial2ibh_id(fiducial_id);
			}

			String[] names = dataProvider.getLabel(ibh_id);
			label = names[0];
			labelBr = names[1] + "\n" + names[2];

			textFont(bndfont,labelFontSize);
			// The wider of the two name lines plus 30 px, which covers the dot and padding of the
			// label box.
			labelWidth = PApplet.parseInt(max(textWidth(names[1]), textWidth(names[2])))+ 30;

			if (label==null) label = "NULL";

			network = myNetwork;
			ps = network.ps;

			// A jitter of up to 0.01 px keeps nodes created at the same point from coinciding
			// exactly.
			p = ps.makeParticle(1, x + (0.010f - (float) Math.random()*0.010f), y + (0.010f - (float) Math.random()*0.010f), 0);


			angle = _angle;

			fiducial_id = _fiducial_id;

			if (!is_virtual()) p.makeFixed();

			// Added before makeRepulsion, which skips this person, so each pair of nodes gets one
			// repelling force, created by the newer one.
			network.people.add(this);

			// MAKE THIS PERSON REPEL ALL OTHER PERSONS
			makeRepulsion();

			age = 0;
		}

		public void makeRepulsion() {
			for (int i=0; i < network.people.size(); i++) {
				Person person = (Person) network.people.get(i);
				if (this!=person) {
					// Traer attraction with a negative strength pushes the two particles apart; 20
					// is its minimum distance.
					if (person.is_virtual()) ps.makeAttraction(p, person.p, MAGNET_CONSTANT, MAGNET_DISTANCE);
					else ps.makeAttraction(p, person.p, MAGNET_CONSTANT, MAGNET_DISTANCE);
				}
			}
		}

		public void changeRepulsion(boolean outside_boost) {
			float boost = 4/2;
			for (int i=0; i < network.relationships.size(); i++) {
				Relationship rel = (Relationship)network.relationships.get(i);
				if (rel.s.getOneEnd()==p || rel.s.getTheOtherEnd()==p) {
					if (rel.s.strength()==MAGNET_CONSTANT) rel.s.setStrength(MAGNET_CONSTANT*boost);
					else if (rel.s.strength()==MAGNET_CONSTANT*boost) rel.s.setStrength(MAGNET_CONSTANT);
				}
			}
		}


		/**
		 * Killing the particle marks its springs dead, and links whose spring has a dead end are
		 * then dropped, scanning backwards.
		 */
		public void remove() {
			network.people.remove(this);
			p.kill();
			for(int i=network.relationships.size()-1; i >=0; i--) {
				if(((Relationship)network.relationships.get(i)).s.hasDead()) network.relationships.remove(i);
			}
		}

		public boolean is_virtual() {
			return (fiducial_id <= 0);
		}


		/**
		 * Adds p at most once and returns false for a duplicate. Relationship's constructor calls
		 * addFriend in both directions, so the guard below stops a second link from being made.
		 */
		public Boolean addFriend(Person p, int[] _types, String _description) {
			if(!friends.contains(p)) {
				friends.add(p);
				// p lists this already only in the reverse call from Relationship's constructor,
				// whose relationship is being built: one relationship for each friendship
				if (!p.friends.contains(this)) {
					Relationship r = new Relationship(this,p, _types, _description);
					network.relationships.add(r);
				}
				if (!is_virtual()) selectedFriend = p;
				return true;
			}
			else return false;
		}

		public void removeFriend(Person p) {
			if(friends.contains(p)) {
				friends.remove(p);
			}
		}


		public void flip() {
			if (isClosed)
				setOpen();
			else
				setClosed();
		}

		public void setClosed() {
			isOpen = false;
			isClosed = true;
		}

		public void setOpen() {
			isOpen = true;
			isClosed = false;
		}


		public Particle getParticle() { 
			return p; 
		}

		public ArrayList getFriends() { 
			return friends; 
		}

		public void setPosition(float x, float y, float z) {
	    println("setPosition "+x);
			p.moveTo(x,y,z);
		}


		public void draw() {

			pushMatrix();
			translate(p.position().x(), p.position().y());

			if (is_virtual()) {

        fill(255,20);
        noStroke();
        beginShape();
        vertex( 1,radiusVirtual / -2);
        vertex(labelWidth - .5f,radiusVirtual / -2);
        vertex(labelWidth + 2.5f,(radiusVirtual / -2) + 2.5f);
        vertex(labelWidth + 2.5f,(radiusVirtual/2) - 2.5f);
        vertex(labelWidth-.5f,radiusVirtual/2);
        vertex(1,radiusVirtual/2);
        endShape();

        fill(255);
        textFont(bndfont,labelFontSize);
        textLeading(labelFontSize);
        text(labelBr,22,-2);
			  
			  fill(0);
			  noStroke();
        ellipse(0,0,35,35);			  
			  
        // white ring
        noFill();
        stroke(255);
        strokeWeight(2);
        ellipse(0,0,radiusVirtual,radiusVirtual);
        // yellow dot on top
        fill(YELLOW);
        noStroke();
        ellipse(0,0,18,18);        
			  
			}
			
			else {   // this person is a marker-person 
        fill(0);   // here we have no label
        noStroke();
        ellipse(0,0,100,100);			  

		    noFill();
		    stroke(255);
		    strokeWeight(2);
		    ellipse(0,0,92,92);
        
        fill(255);
	      image(personGfx[fiducial_id],-41,-41);
        
			}
			popMatrix();

			age++;
		}
		
   public void drawRotationSelection() {

     pushMatrix();
       translate(p.position().x(), p.position().y());
       fill(100,100,0);
       text("SELECTED",-30,0);
     popMatrix();
    
  }
   
   /**
    * Picks the friend whose direction lies just past the selected one, meaning the smallest
    * negative angle difference as seen from this person. If there is none, it wraps to the friend
    * with the largest positive difference. Without a selected friend (no friends) it does nothing.
    */
   public void selectNextFriend() {
     if (selectedFriend == null) return;
     
     Person winnerF = selectedFriend;
     float smallestAngle = -100;
     
     Person fallback = selectedFriend;
     float highestAngle = 0;
     
     PVector pos = new PVector(p.position().x(),p.position().y());   // get your position
     // Angle of the selected friend as seen from this node, in radians between -π and π.
     float alphaPhi =  (PVector.sub(new PVector(selectedFriend.p.position().x(),selectedFriend.p.position().y()),pos)).heading2D();

     for (int i=0; i < friends.size();i++) {
       
       Person fV = (Person) friends.get(i);    // fV = vector person
       float betaPhi =  (PVector.sub(new PVector(fV.p.position().x(),fV.p.position().y()),pos)).heading2D();
       
       // Lies between -2π and 2π, so the start value of -100 lets any negative difference compete.
       float delta = alphaPhi - betaPhi;
       if (delta < 0 && delta > smallestAngle) {
         smallestAngle = delta;
         winnerF = fV;
       }

       if (delta > highestAngle) {
         highestAngle = delta;
         fallback = fV;
       }
     }
     
     if (selectedFriend!=winnerF) selectedFriend = winnerF;
     else selectedFriend = fallback;

   }

     
   /**
    * Mirror of selectNextFriend: chooses the smallest positive difference, or wraps to the most
    * negative one.
    */
   public void selectPreviousFriend() {
     if (selectedFriend == null) return;
     Person winnerF = selectedFriend;
     float smallestAngle = 100;
     
     Person fallback = selectedFriend;
     float highestAngle = 0;
     
     PVector pos = new PVector(p.position().x(),p.position().y());   // get your position
     float alphaPhi =  (PVector.sub(new PVector(selectedFriend.p.position().x(),selectedFriend.p.position().y()),pos)).heading2D();

     for (int i=0; i < friends.size();i++) {
       
       Person fV = (Person) friends.get(i);    // fV = vector person
       float betaPhi =  (PVector.sub(new PVector(fV.p.position().x(),fV.p.position().y()),pos)).heading2D();
       
       float delta = alphaPhi - betaPhi;
       if (delta > 0 && delta < smallestAngle) {
         smallestAngle = delta;
         winnerF = fV;
       }

       if (delta < highestAngle) {
         highestAngle = delta;
         fallback = fV;
       }
     }
     
     if (selectedFriend!=winnerF) selectedFriend = winnerF;
     else selectedFriend = fallback;     
     
     
   }
		


		/**
		 * Tests a square of ±27 px around the node, with the same size for both kinds.
		 */
		public boolean containsPoint(float x, float y) {
			float atX = p.position().x() - x;
			float atY = p.position().y() - y;
			
			if (is_virtual()) {
			  if (abs(atX) < radiusVirtual && abs(atY) < radiusVirtual) return true;
        else return false;			  
			}
						
			else {
			  if (abs(atX) < radiusPhysical && abs(atY) < radiusPhysical) return true;
			  else return false;			 
			  }
		}



		public void setSelected(boolean isSelect) {
			isSelected = isSelect;
			lastTouch = p.age();
		}

		public void createTooltip(TuioCursor t) {
			new ToolTip("P "+label).addTouch(t);
		}
		
		
		public void setHovering(boolean j) {
			isHovering = j;
		}

		/**
		 * A dragged node is fixed so the physics doesn't fight the finger; on release only virtual
		 * nodes are freed, marker nodes stay fixed.
		 */
		public void setDragging(boolean j) {
			lastTouch = p.age();
			isDragging = j;
			if (isDragging) p.makeFixed();
			else if (is_virtual()) p.makeFree();
		}

		/**
		 * A turn of more than 0.04 rad since the last update steps the selection one friend; going
		 * from 1.00 to 0.95 gives 0.05 and selects the previous one. The angle is stored on every
		 * call, so a slower turn never steps.
		 */
		public void updateRotation(float radians) {
		  println(this.angle-radians);
		  if (((this.angle- radians)) > 0.04f) selectPreviousFriend();
      else if (((this.angle- radians)) < -0.04f) selectNextFriend();
			this.angle = radians;
		}



		/**
		 * Draws a quarter-circle arc as two cubic Bézier pieces, using the usual 0.5523
		 * control-point factor, turned 135°.
		 */
		public void drawCircleSect(float x, float y, float rx, float ry) {
			float kappa = .5522848f;
			float ox = rx * kappa,oy = ry * kappa; // control point offset horizontal

			pushMatrix();
				translate(x,y);
				rotate( radians(135)  );
				beginShape();
				 vertex(rx, 0);

				 bezierVertex(rx, 0 - ox, ox, -rx, 0, -rx);
				 vertex(0, -ry);
				 bezierVertex( oy,-ry, ry, 0 - oy, ry, 0);
				 endShape();
			popMatrix();
		}

	}



	/**
	 * Link between two persons: a Traer spring with strength 0.1, damping 0.2 and rest length 150,
	 * a label line for each type and a tooltip text; touches hit only the middle part of the line,
	 * which is drawn yellow.
	 */
	public class Relationship {

		Spring s;
		int c = color(0);
		Person p1;
		Person p2;
		int[] types;
		float SPRING_CONSTANT_PARENT= 0.1f;
		float DAMPING_CONSTANT_PARENT = 0.20f;
		int RESTLENGTH_PARENT = 150; 
		boolean isSelected = false;
		float lastTouch = 0;
		String label = "";
		String description;
		PVector touchpoint = new PVector();

		public Relationship (Person one, Person two, int[] _types, String _description) {

			p1 = one;
			p2 = two;

			// Registers both directions of the friendship; this happens before description is
			// assigned, so null goes in as the description.
			p1.addFriend(p2, _types, description);
			p2.addFriend(p1, _types, description);

			types = _types;
			for (int i=0; i < types.length; i++) {

				// Makes a line for each type, e.g. "A <type label> B", with the label looked up by
				// the type id as a string.
				label += p1.label+" "+dataProvider.relationship_types.get(str(types[i])) + " " + p2.label + "\n";
			}

			if (_description!=null) description = (label + "\n" + _description);
			else description = label;

			s = p1.ps.makeSpring(p1.p, p2.p, SPRING_CONSTANT_PARENT, DAMPING_CONSTANT_PARENT, RESTLENGTH_PARENT);

		}


		public void draw() {

		  strokeCap(ROUND);
			if (p1.is_virtual() || p2.is_virtual()) {
			  // Thickness 8 between two marker persons, 4 when a link involving a virtual node has
			  // a fixed end (a marker or a dragged node), otherwise 2.
			  if (s.getOneEnd().isFixed() || s.getTheOtherEnd().isFixed()) {
			    strokeWeight(4);
  			  stroke(255, 70);  // on real-person selection    		  
			  }
			  else {
          strokeWeight(2);
          stroke(255, 70);
			  }
			   
			}
			else {
        strokeWeight(8);
        stroke(255, 70); 
			}
			line(s.getOneEnd().position().x(), s.getOneEnd().position().y(), s.getTheOtherEnd().position().x(), s.getTheOtherEnd().position().y());

			stroke(YELLOW);
			  Vector3D a = new Vector3D(s.getOneEnd().position());
        Vector3D b = new Vector3D(s.getTheOtherEnd().position()).minus(a);
        // This local s shadows the spring field for the rest of the method; it and e mark 40% and
        // 60% along the link.
        Vector3D s = b.times(0.4f).add(a);
        Vector3D e = b.times(0.6f).add(a);
        line(s.x(), s.y(), e.x(), e.y());

		}

		/**
		 * A quick box test against the link's ends comes first, then the distance from the point
		 * to the 40%–60% segment is compared with 15/app_scale, 15 px at scale 1. The nearest
		 * point is kept in touchpoint.
		 */
		public boolean containsPoint(float mx, float my) {
			Boolean pointInrange = false;
			Boolean pointInrangeX = mx > min(s.getOneEnd().position().x(), s.getTheOtherEnd().position().x()) && mx < max(s.getOneEnd().position().x(), s.getTheOtherEnd().position().x());
			Boolean pointInrangeY = my > min(s.getOneEnd().position().y(), s.getTheOtherEnd().position().y()) && my < max(s.getOneEnd().position().y(), s.getTheOtherEnd().position().y());

			if (pointInrangeX && pointInrangeY) {

			  PVector a = new PVector(s.getOneEnd().position().x(),s.getOneEnd().position().y(),0);
			  PVector b = PVector.sub(new PVector(s.getTheOtherEnd().position().x(),s.getTheOtherEnd().position().y(),0),a);

			  PVector s = PVector.add(a,PVector.mult(b,0.4f));  // the drawn yellow part runs from 40 to 60%
			  PVector e = PVector.add(a,PVector.mult(b,0.6f));

			  float radius = 15/app_scale;   // 15px distance from relationship minimum
			  
			  PVector c = new PVector(mx,my,0);

			  PVector ca = PVector.sub(c,s);
			  PVector ba = PVector.sub(e, s);

			  float baDotBa = ba.dot(ba);
			  // Projection of the point onto the segment, clamped to 0..1 so the nearest point
			  // stays between s and e.
			  float t = ca.dot(ba)/baDotBa;
			  if (t < 0)
			    t = 0;
			  else if (t > 1)
			    t = 1;
			  touchpoint = PVector.add(s,PVector.mult(ba,t));
			    
			  PVector dd = PVector.sub(touchpoint , c);
			  float distsquare = dd.dot(dd);

			  if (distsquare <= radius*radius) {
			    pointInrange = true;
			  }
			  
			}
			return pointInrange;
		}


		public void setSelected(boolean isSelect) {
			isSelected = isSelect;
		}

    public void createTooltip(TuioCursor t) {
      new ToolTip(description,180).addTouch(t);
    }

	}



	public void loadSounds() {

		minim = new Minim(this);
		soundOk = minim.loadFile("sounds/ok.wav"); 
		soundWrong = minim.loadFile("sounds/wrong.wav"); 

	}



	public void playSound(String mySound) {

		AudioPlayer s;
		// Any name other than "ok" plays the wrong sound; rewind makes a repeated cue start from
		// the beginning.
		if (mySound.equals("ok")) s = soundOk; else s = soundWrong;
		s.rewind();
		s.play();

	}

	public void addTuioObject(TuioObject tobj) {

    // At most three objects may rest on the table; otherwise a hint tooltip is shown beside the
    // new one, keyed by its negated symbol id so removeTuioObject can hide it.
    if (tuioClient.getTuioObjects().size()< 4) {
      if (tobj.getSymbolID()>0 && tobj.getSymbolID()<11) {
  			network.addMarkerPerson(tobj.getX()*screen_width, tobj.getY()*screen_height,tobj.getAngle(), tobj.getSymbolID());
  			// Calls the update right after adding so the node takes the same offset as later
  			// updates.
  			network.updateMarkerPerson(tobj.getSymbolID(), tobj.getX()*screen_width, tobj.getY()*screen_height+30, tobj.getAngle());
  			println("add object " + tobj.getSymbolID() + " (" + tobj.getSessionID() + ") " + tobj.getX()*screen_width + " " + tobj.getY()*screen_height + " " + tobj.getAngle());
  			playSound("ok");
  			idleTimer=0;
      } else if (tobj.getSymbolID()==11) {
        // Symbol 11 steers the remote map; a copy keeps the position at this moment, for
        // updateTuioObject to compare against.
        tMapControl=new TuioObject(tobj);  // make copy - it gets moved and rotated beyond control
      }
    } else {
      ToolTip tooltip;
      tooltip = new ToolTip("Bitte entfernen Sie einen anderen Spielstein, bevor Sie weitere Spielsteine auflegen.");
      tooltip.setStaticPosition(tobj.getX()*screen_width+60, tobj.getY()*screen_height-60,tobj.getSymbolID()*-1);
    }
	}

	
	public void removeTuioObject(TuioObject tobj) {
		network.removeMarkerPerson(tobj.getSymbolID());
		println("remove object " + tobj.getSymbolID() + " (" + tobj.getSessionID()+")");

    idleTimer=0;
    // Hides the too-many-markers hint for this symbol, if it was shown.
    if (tooltips.containsKey(tobj.getSymbolID()*-1)) {
      ((ToolTip) tooltips.get(tobj.getSymbolID()*-1)).setVisible(false);
    }
		
	}



	public void updateTuioObject(TuioObject tobj) {
	  
	  if (tobj.getSymbolID()>0 && tobj.getSymbolID()<11) {
      network.updateMarkerPerson(tobj.getSymbolID(), tobj.getX()*screen_width, tobj.getY()*screen_height+30, tobj.getAngle());      
    } else if (tobj.getSymbolID()==12) { // shutdown-marker
      Boolean amTriple = false;
      Vector tuioObjectList = tuioClient.getTuioObjects();
      for (int i=0;i<tuioObjectList.size();i++) {
        TuioObject tobj2 = (TuioObject)tuioObjectList.elementAt(i);
        if (tobj2.getSymbolID()==13) amTriple = true;
      }
      if (amTriple) {
         shutdownComputer();
      }
    } else if (tobj.getSymbolID()==11) {  // map-control-marker
      // Distance in pixels since the last update; the snapshot is replaced at the end, so
      // thresholds apply per update, not from the starting point.
      float x_diff = (tobj.getX()-tMapControl.getX())* screen_width;
      float y_diff = (tobj.getY()-tMapControl.getY())* screen_height;

      if (abs(x_diff)>10) {
        dataProvider.send2flash("moveX:"+x_diff);
      }
      if (abs(y_diff)>10) {
        dataProvider.send2flash("moveY:"+y_diff);
      }
      
      float angle_diff = tobj.getAngle()-tMapControl.getAngle();
      // A turn of more than 0.2 rad in one update zooms in, less than -0.2 zooms out.
      if (angle_diff>0.2f) {
        dataProvider.send2flash("zoomIn:");
      } else if (angle_diff<-0.2f) {
        dataProvider.send2flash("zoomOut:");
      }
      
      tMapControl=new TuioObject(tobj);
      
    }
		
		println("update object "+tobj.getSymbolID()+" ("+tobj.getSessionID()+") "+tobj.getX()*screen_width+" "+tobj.getY()*screen_height+" "+tobj.getAngle()
				+" "+tobj.getMotionSpeed()+" "+tobj.getRotationSpeed()+" "+tobj.getMotionAccel()+" "+tobj.getRotationAccel());
        idleTimer=0;
	}


	/**
	 * Tests every link and every node under the new cursor, so one touch can select several of
	 * them. Each node hit opens its detail panel under this cursor's session id before
	 * panel.addTouch, so the new panel gets the touch too.
	 */
	public void addTuioCursor(TuioCursor tcur) {
	  
		println("add cursor "+tcur.getSessionID()+" ("+tcur.getSessionID()+") "+tcur.getX()*screen_width+" "+tcur.getY()*screen_height);

    Boolean validEvent = false;
    
    Iterator<?> personIter = network.getPeople().iterator();
    Iterator<?> relationshipIter = network.relationships.iterator();
    
		// do the relationship touch first
		Relationship r;
		while(relationshipIter.hasNext()) {
			r = (Relationship) relationshipIter.next();
			if (r.containsPoint(tcur.getX()*screen_width,tcur.getY()*screen_height)){
				selectedRelationships.put(tcur.getSessionID(),r);
				r.setSelected(true);
				r.createTooltip(tcur);
				
				validEvent = true;
			}
		}
	
		Person p;
		// test for person collision
		while(personIter.hasNext()) {
			p = (Person) personIter.next();
			  if (p.containsPoint(tcur.getX()*screen_width, tcur.getY()*screen_height)) {
  					selectedPeople.put(tcur.getSessionID(),p);
  					p.setSelected(true);
  					panel.loadPerson(p.ibh_id,tcur.getSessionID());
  					validEvent = true;
			  }
		}
		panel.addTouch(tcur);

		if (validEvent) playSound("ok");
		else playSound("wrong");
		
		idleTimer=0;
	}



	public void updateTuioCursor(TuioCursor tcur) {

		// A cursor that began on a node drags it: the node is fixed and moved under the finger.
		if (selectedPeople.containsKey(tcur.getSessionID())) {
			Person p = (Person) selectedPeople.get(tcur.getSessionID());
			p.setDragging(true);
			p.setPosition(tcur.getX()*screen_width, tcur.getY()*screen_height, 0);
		}

		if (tooltips.containsKey(tcur.getSessionID())) {
			(((ToolTip)tooltips.get(tcur.getSessionID()))).updateTouch(tcur);
		}
		
		panel.updateTouch(tcur);

    idleTimer=0;
	}




  /**
   * Releases in order: link selection, node drag and selection, the tooltip's fade-out, then the
   * panels, which use this session id to mark their history items inactive.
   */
  public void removeTuioCursor(TuioCursor tcur) {

  	if (selectedRelationships.containsKey(tcur.getSessionID())) {
 			Relationship r = (Relationship) selectedRelationships.get(tcur.getSessionID());
 			selectedRelationships.remove(tcur.getSessionID());
 			r.setSelected(false);// delete Relationship from selectionList
 			
 		}
 
  	if (selectedPeople.containsKey(tcur.getSessionID())) {
 			Person p = (Person) selectedPeople.get(tcur.getSessionID());

 			p.setDragging(false);
 			p.setSelected(false);// delete Person from selectionList
 			selectedPeople.remove(tcur.getSessionID());
 			
  	}

  	if (tooltips.containsKey(tcur.getSessionID())) {
      (((ToolTip)tooltips.get(tcur.getSessionID()))).removeTouch(tcur);
    }
  	
    panel.removeTouch(tcur);
    
    idleTimer=0;
  }



	/**
	 * TUIO calls this once per bundle; the seconds are shown in debug mode.
	 */
	public void refresh(TuioTime bundleTime) {
		tuioSeconds = bundleTime.getSeconds();
	}

	static public void main(String args[]) {
		PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--hide-stop", "TouchTable_Simulator_1024" });
	}

  /**
   * emulation of TUIO input with keyboard and mouse
   */
  

  int tuioEmulationSessionID = 0;
  TuioCursor tcur;

  public void keyPressed () {

    if (tooltips.containsKey(100)) pleaseRemove_tt.setVisible(false);
    // Characters '0' to '9' are codes 48 to 57, so they give marker ids 1 to 10; other keys fall
    // outside 1..10.
    int key_id = PApplet.parseInt(key)-47;
    println("id "+key_id);

    if (key_id>0 && key_id<10+1) {

      // assemble data
      PVector pos = findEmptyPosition();
      TuioObject dummy_tuioObj = new TuioObject(key_id,key_id,pos.x/screen_width,pos.y/screen_height,0);
      
      println("exists "+network.personExistsByFiducialID(key_id));
      
      // A key for a marker already on the table removes it; otherwise it is added if fewer than
      // three marker persons exist.
      if (network.personExistsByFiducialID(key_id)>=0) {
        removeTuioObject(dummy_tuioObj);
      } else if (network.countPhysicalPersons()<3) {
        println("pos.x/screen_width "+pos.x/screen_width+" "+pos.x);
        addTuioObject(dummy_tuioObj);
      } else {
        pleaseRemove_tt = new ToolTip("Bitte entfernen Sie zunächst eine Person durch wiederholtes Drücken ihrer Taste.");
        pleaseRemove_tt.setStaticPosition(screen_width*0.5f,screen_height*0.5f,100);
      }
    }

    if (key=='q') {
      showPanels=!showPanels;
    } else if (key=='d') {
      debugMode=!debugMode;
    } else if (keyCode==ENTER) {
      for (int i=0; i < network.people.size(); i++) {
        Person cp = (Person) network.people.get(i);
        if (!cp.is_virtual()) {
          println(i+" removing "+cp.label);
          network.removeMarkerPerson(cp.fiducial_id);
          // Removing a marker can remove many nodes, so the scan restarts at index 0.
          i = -1; // people has changed: scan it again from the start
        }
      }
      return;
    }
  }

  /**
   * Searches grids of r columns by r-1 rows, for r = 2 to 7 (r = 1 has no rows), cell by cell, for
   * a cell with no marker node. It returns a random point in the middle 60% of that cell, or
   * anywhere on screen if every cell is taken. For r = 3 the cells are 1024/3 = 341 by 384 px.
   */
  public PVector findEmptyPosition() {

    for (int resolution=1; resolution < 8; resolution++) {

      int columns = resolution;
      int rows = resolution-1;
      for (int i=1; i<=rows*columns; i++) {

        float cell_w = screen_width/columns;
        float cell_h = screen_height/rows;
        int x = (i-1)%columns + 1;  // calculate column
        int y = floor((i-1)/columns)+1 ;
        float lx = cell_w*(x-1); // left edge
        float rx = cell_w*(x); // right edge
        float by = cell_h*(y-1); // top edge
        float ty = cell_h*(y); 

        // check if a marker person lies in this cell
        Boolean isEmptyFlag = true;
        for (int j=0; j<network.people.size(); j++) {
          Person jp = (Person) network.people.get(j);
          if(!jp.is_virtual()) {
            float jpx = jp.p.position().x();
            float jpy = jp.p.position().y();
            if (jpx > lx && jpx < rx && jpy > by && jpy < ty) isEmptyFlag = false;
          }
        }
        if (isEmptyFlag) return new PVector(lx + random(0.2f,0.8f)*cell_w, by + random(0.2f,0.8f)*cell_h);
      } 
    }
    return new PVector(random(1)*screen_width, random(1)*screen_height); // fail - fill entire screen
  }  

  ToolTip pleaseRemove_tt;
  public void mousePressed() {
    deselectAll();
    tuioEmulationSessionID++;
    
    // Each mouse press starts a new session id, so the cursor maps treat it as a new finger.
    tcur = new TuioCursor(tuioEmulationSessionID,1, (float)mouseX/(float)screen_width,(float)mouseY/(float)screen_height);
    addTuioCursor(tcur);
    if (tooltips.containsKey(100)) pleaseRemove_tt.setVisible(false);
  }

  public void mouseDragged() {
    tcur.update(new TuioTime(), (float)mouseX/(float)screen_width,(float)mouseY/(float)screen_height);
    updateTuioCursor(tcur);
  }

  public void mouseReleased() { 
    tcur.update(new TuioTime(), (float)mouseX/(float)screen_width,(float)mouseY/(float)screen_height);
    removeTuioCursor(tcur);
    // Cleared so a later drag without a press has no cursor to update.
    tcur = null;
    deselectAll();
  }
  
  /**
   * Clears selection and drag state on every node and link, and replaces selectedPeople with an
   * empty map.
   */
  public void deselectAll() {
    // unset people and relations
    for (Person p : (ArrayList<Person>) network.people) {
        p.setSelected(false);
        p.setDragging(false);
    } 

    selectedPeople = new HashMap();
    
    println(selectedPeople.size() + " selected people");

    for (Relationship r : (ArrayList<Relationship>) network.relationships) {
      r.setSelected(false);
    }
    
  }
  
}
