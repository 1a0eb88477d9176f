// Stands in for the controlP5 GUI library, which no reachable registry serves: only the
// members that the sketch calls.
package controlP5;

import processing.core.PApplet;

public class ControlP5 {

  PApplet app;

  public ControlP5(PApplet app) {
    this.app = app;
  }

  /**
   * The list draws itself after the sketch's draw() and takes the sketch's mouse events.
   */
  public DropdownList addDropdownList(String name) {
    DropdownList l = new DropdownList(app, name);
    app.registerMethod("draw", l);
    app.registerMethod("mouseEvent", l);
    return l;
  }
}
