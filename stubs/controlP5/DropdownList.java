// Stands in for controlP5's DropdownList: a bar with the caption label; a click on it opens or
// closes the items below it, and a click on an item picks its value and calls the sketch's
// controlEvent(ControlEvent).
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class DropdownList {

  PApplet app;
  String name;
  int x, y, w, itemHeight, barHeight;
  int colorBackground, colorActive, colorForeground;
  float value;
  boolean open = false;
  ArrayList<String> itemNames = new ArrayList<String>();
  ArrayList<Integer> itemValues = new ArrayList<Integer>();
  Label captionLabel = new Label();
  Label valueLabel = new Label();

  DropdownList(PApplet app, String name) {
    this.app = app;
    this.name = name;
    captionLabel.set(name);
  }

  public void setPosition(float x, float y) {
    this.x = (int) x;
    this.y = (int) y;
  }

  /**
   * The open list shows every item, so that every port can be picked: the height is not used.
   */
  public void setSize(int w, int h) {
    // The height argument is dropped, whereas in controlP5 it bounds how tall the open list grows.
    this.w = w;
  }

  public void setItemHeight(int itemHeight) {
    this.itemHeight = itemHeight;
  }

  public void setBarHeight(int barHeight) {
    this.barHeight = barHeight;
  }

  public void setColorBackground(int c) {
    colorBackground = c;
  }

  public void setColorActive(int c) {
    colorActive = c;
  }

  public void setColorForeground(int c) {
    colorForeground = c;
  }

  /**
   * Sets the value alone: no event is sent.
   */
  public void setValue(float value) {
    this.value = value;
  }

  public float getValue() {
    return value;
  }

  public void addItem(String itemName, int itemValue) {
    itemNames.add(itemName);
    itemValues.add(itemValue);
  }

  public Label captionLabel() {
    return captionLabel;
  }

  public Label valueLabel() {
    return valueLabel;
  }

  public void draw() {
    app.pushStyle();
    app.noStroke();
    app.textAlign(PApplet.LEFT, PApplet.TOP);
    app.fill(open ? colorForeground : colorBackground);
    app.rect(x, y, w, barHeight);
    captionLabel.draw(app, captionLabel.text, x + 3, y);
    if (open) {
      for (int i = 0; i < itemNames.size(); i++) {
        int itemY = y + barHeight + i * itemHeight;
        app.fill(itemValues.get(i) == value ? colorActive : colorBackground);
        app.rect(x, itemY, w, itemHeight - 1);
        valueLabel.draw(app, itemNames.get(i), x + 3, itemY);
      }
    }
    app.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    if (e.getAction() != MouseEvent.PRESS || e.getX() < x || e.getX() >= x + w || e.getY() < y) {
      return;
    }
    int row = (e.getY() - y - barHeight) / itemHeight;
    if (e.getY() < y + barHeight) {
      open = !open;
    } else if (open && row < itemNames.size()) {
      value = itemValues.get(row);
      open = false;
      try {
        app.getClass().getMethod("controlEvent", ControlEvent.class).invoke(app, new ControlEvent(this));
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  public static class Label {

    String text = "";
    int color = 0xff000000;
    boolean upperCase = false;
    Style style = new Style();

    public void toUpperCase(boolean upperCase) {
      this.upperCase = upperCase;
    }

    public void set(String text) {
      this.text = text;
    }

    public void setColor(int color) {
      this.color = color;
    }

    public Style style() {
      return style;
    }

    void draw(PApplet app, String s, int x, int y) {
      app.fill(color);
      app.text(upperCase ? s.toUpperCase() : s, x, y + style.marginTop);
    }
  }

  public static class Style {

    public int marginTop;
  }
}
