// Stands in for controlP5's ControlEvent: here only a DropdownList sends one.
package controlP5;

public class ControlEvent {

  DropdownList group;

  ControlEvent(DropdownList group) {
    this.group = group;
  }

  public boolean isGroup() {
    return true;
  }

  public String name() {
    return group.name;
  }

  public DropdownList group() {
    return group;
  }
}
