// Stand-in for Processing's OPENGL renderer (not rebuilt here): draws with Java2D so the sketch runs.
package processing.opengl;

import processing.core.PGraphicsJava2D;

public class PGraphicsOpenGL extends PGraphicsJava2D {
}
