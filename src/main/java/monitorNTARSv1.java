/*
 * Plots live roll and pitch angles and angular velocities from an NT-ARSv1 sensor read over a
 * serial port, as scrolling traces in a fixed 650 by 450 window. Port names from Serial.list fill
 * a ControlP5 dropdown, and choosing one opens the port at 115200 baud. Each complete serial line
 * is parsed by calAngles into four 500-sample arrays, which drawGraph redraws every frame. The
 * inner ArsButtons class provides toggle boxes whose hit tests in mousePressed flip their state;
 * four of them pick which traces are drawn, one pauses intake, and one sends commands to the
 * device.
 */
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.DropdownList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.serial.Serial;

public class monitorNTARSv1 extends PApplet {

  ControlP5 cp5;
  Serial arsPort;
  DropdownList l;
  ArsButtons pauseBt, stopBt, rollAngBt, pitchAngBt, rollAngVelBt, pitchAngVelBt;

  /**
   * The graph panel is 500 pixels wide, one pixel column per stored sample, so each trace array is
   * sized by graphPanelXSize.
   */
  int graphPanelXPos = 110;
  int graphPanelYPos = 100;
  int graphPanelXSize = 500;
  int graphPanelYSize = 240;
  /**
   * Zero of every trace sits at 100 + 240/2 = 220, the middle of the panel.
   */
  int graphPanelYCenterPos = graphPanelYPos + graphPanelYSize/2;
  int panelGridHalfLength = 15;
  /**
   * Six 40-pixel rows, matching the seven labels 90 to -90 in graphYLabel, 30 degrees apart.
   */
  int panelGridYDivision = graphPanelYSize/6;
  int selectPanelXPos = graphPanelXPos;
  int selectPanelYPos = graphPanelYPos + graphPanelYSize + 40;
  int selectPanelXSize = graphPanelXSize;
  int selectPanelYSize = panelGridYDivision;
  int buttonXStartPos = graphPanelXPos + 60;
  int buttonYPos = selectPanelYPos + selectPanelYSize/2;
  int buttonXDiv = selectPanelXSize/5;

  /**
   * Pixels per degree: 240/180 gives about 1.333, so a clamped 90 degrees rises 120 pixels from
   * 220 to the panel top at 100.
   */
  float resizingYSize = PApplet.parseFloat(graphPanelYSize)/ 180.0f;
  /**
   * Pixels per velocity unit: 240/1000 = 0.24, so a clamped 500 also reaches the panel edge at 120
   * pixels.
   */
  float resizingAngVelYSize = PApplet.parseFloat(graphPanelYSize)/1000.0f;
  float rollAng[] = new float[graphPanelXSize];
  float pitchAng[] = new float[graphPanelXSize];
  float rollAngVel[] = new float[graphPanelXSize];
  float pitchAngVel[] = new float[graphPanelXSize];
  String availablePort[];
  String connectPort;
  String[] graphYLabel = {"90", "60", "30", " 0", "-30", "-60", "-90"};

  boolean arsConnection = false;

  PFont fontText, bigfontText;

  int ColorOfBackground = color(245);
  int ColorOfListBoxBackground = color(190);
  int ColorOfListBoxActive = color(150);
  int ColorOfListBoxForeground = color(150);
  int ColorOfListBoxSetColor = color(100);
  int ColorOfRollAngLine = color(255, 0, 0);
  int ColorOfPitchAngLine = color(0, 255, 0);
  int ColorOfRollAngVelLine = color(255, 100, 0);
  int ColorOfPitchAngVelLine = color(100, 255, 0);

  public void setup() {
    size(650, 450);
    fontText = loadFont("CenturyGothic-12.vlw");
    bigfontText = loadFont("CenturyGothic-32.vlw");

    // Pause and STOP start unclicked; roll and pitch angle traces start visible and both velocity
    // traces start hidden.
    pauseBt = new ArsButtons(graphPanelXPos, graphPanelYPos-30, false, "rec");      
    stopBt = new ArsButtons(graphPanelXPos+80, graphPanelYPos-30, false, "rec");
    rollAngBt = new ArsButtons(buttonXStartPos, buttonYPos, true, "ell");
    pitchAngBt = new ArsButtons(buttonXStartPos + buttonXDiv, buttonYPos, true, "ell");
    rollAngVelBt = new ArsButtons(buttonXStartPos + buttonXDiv*2, buttonYPos, false, "ell");
    pitchAngVelBt = new ArsButtons(buttonXStartPos +buttonXDiv*3, buttonYPos, false, "ell");
    cp5 = new ControlP5(this);
    // The dropdown name must match the "AvailablePorts" check in controlEvent, which is how a
    // selection is recognised.
    l = cp5.addDropdownList("AvailablePorts");

    comPortList(l);
  }

  public void draw () { 
    background(ColorOfBackground);
    drawGraphPanel();
    drawText();
    drawGraph(); 
  }

  public void mousePressed() {
    if ( mouseButton == LEFT) {
      // Each hit test uses a 10-pixel button size, the same as the 10-pixel shapes drawButton
      // draws.
      if ( rollAngBt.isButtonClicked( mouseX, mouseY, 10)) {
        rollAngBt.buttonClick();
      }
      if ( pitchAngBt.isButtonClicked( mouseX, mouseY, 10)) {
        pitchAngBt.buttonClick();
      }
      if ( rollAngVelBt.isButtonClicked( mouseX, mouseY, 10)) {
        rollAngVelBt.buttonClick();
      }
      if ( pitchAngVelBt.isButtonClicked( mouseX, mouseY, 10)) {
        pitchAngVelBt.buttonClick();
      }
      // While Pause is clicked, serialEvent still reads lines but discards them, freezing the
      // traces.
      if ( pauseBt.isButtonClicked( mouseX, mouseY, 10)) {      
        pauseBt.buttonClick();
      }
      if ( arsConnection && stopBt.isButtonClicked( mouseX, mouseY, 10)) {
        // STOP toggles: leaving the clicked state sends "<CAH>", entering it sends "<CAE>".
        // Before a port is opened there is nothing to send to, and STOP does nothing.
        if ( stopBt.buttonClicked) {
          stopBt.buttonClick();
          arsPort.write("<CAH>");  
          delay(20);
        } else {
          stopBt.buttonClick();
          arsPort.write("<CAE>");  
          delay(20);
        }
      }
    }
  }

  public synchronized void drawGraph() {
    noFill();
    if (rollAngBt.buttonClicked) {
      stroke(ColorOfRollAngLine);
      strokeWeight(2);
      beginShape();
      for (int i = 0; i < rollAng.length; i++) {
        // Index i maps to pixel x 110 to 609; the value is clamped to plus or minus 90 degrees so
        // the line cannot leave the panel.
        vertex(i+graphPanelXPos, graphPanelYCenterPos - (saturatingValue(rollAng[i], 90)*resizingYSize));
      }
      endShape();
    }
    if (pitchAngBt.buttonClicked) {
      stroke(ColorOfPitchAngLine);
      strokeWeight(2);
      beginShape();
      for (int i = 0; i < pitchAng.length; i++) {
        vertex(i+graphPanelXPos, graphPanelYCenterPos - (saturatingValue(pitchAng[i], 90)*resizingYSize));
      }
      endShape();
    }
    if (rollAngVelBt.buttonClicked) {
      stroke(ColorOfRollAngVelLine);
      strokeWeight(1);
      beginShape();
      for (int i = 0; i < rollAngVel.length; i++) {
        // Velocities are clamped at plus or minus 500 and scaled by 0.24 instead of the angle
        // scale.
        vertex(i+graphPanelXPos, graphPanelYCenterPos - (saturatingValue(rollAngVel[i], 500)*resizingAngVelYSize));
      }
      endShape();
    }
    if (pitchAngVelBt.buttonClicked) {
      stroke(ColorOfPitchAngVelLine);
      strokeWeight(1);
      beginShape();
      for (int i = 0; i < pitchAngVel.length; i++) {
        vertex(i+graphPanelXPos, graphPanelYCenterPos - (saturatingValue(pitchAngVel[i], 500)*resizingAngVelYSize));
      }
      endShape();
    }
  }

  public void serialEvent(Serial myport) {
    // Processing's serial library returns null here when no newline has arrived yet, so partial
    // input waits for a later event.
    String inString = arsPort.readStringUntil('\n');
    if (!pauseBt.buttonClicked) {
      if (inString != null ) {
        calAngles(inString);
      }
    }
  }

  /**
   * Clamps value to the range from -limit to limit while keeping its sign, e.g. (-120, 90) gives
   * -90 and (45, 90) gives 45. Dividing by absValue only happens when it exceeds a positive limit,
   * so zero never reaches the division.
   */
  public float saturatingValue(float value, float limit) {
    float result;
    float absValue = abs(value);
    if ( absValue > limit ) {  
      result = (value/absValue)*limit;
    } else {
      result = value;
    }

    return result;
  }

  public synchronized void calAngles(String inString) {
    int[] sensorValue;
    // Expects a line like "<a,b,c,d>": text from the second character up to the first '>' must
    // hold at least four comma-separated integers. A line without a '>' after its first
    // character, or with fewer than four values, such as a partial first line, is dropped
    // before the arrays change. Synchronized with drawGraph, which reads the arrays.
    if (inString.indexOf('>') < 1) {
      return;
    }
    sensorValue = PApplet.parseInt(split(inString.substring(1, inString.indexOf('>')), ','));
    if (sensorValue.length < 4) {
      return;
    }
    // Dropping the oldest sample then appending the newest keeps each array at 500 entries, so the
    // traces scroll left with the latest value at the right edge.
    rollAng = subset(rollAng, 1);
    pitchAng = subset(pitchAng, 1);
    rollAngVel = subset(rollAngVel, 1);
    pitchAngVel = subset(pitchAngVel, 1);
    // sensor values are in milliradians; convert to degrees
    rollAng = append(rollAng, sensorValue[0]*0.001f*180.0f/PI);
    pitchAng = append(pitchAng, sensorValue[1]*0.001f*180.0f/PI);
    rollAngVel = append(rollAngVel, sensorValue[2]*0.001f*180.0f/PI);
    pitchAngVel = append(pitchAngVel, sensorValue[3]*0.001f*180.0f/PI);
  }

  /**
   * Runs for every ControlP5 event. Only the first event opens the port; later dropdown choices
   * update connectPort but the port already open stays in use. Each event sends "<CAH>" after a
   * 100 ms wait.
   */
  public void controlEvent(ControlEvent theEvent) {
    if (theEvent.isGroup() && theEvent.name().equals("AvailablePorts"))
    {
      // The dropdown value is the item value given in comPortList, i.e. the index into
      // availablePort.
      int i = (int) theEvent.group().getValue();
      connectPort = availablePort[i];
    }

    if ( arsConnection == false ) {     
      arsPort = new Serial(this,connectPort, 115200); 
      arsConnection = true;
    }
    delay(100);
    arsPort.write("<CAH>");
  }

  public void comPortList(DropdownList l) {
    // The list is read once at startup, so ports attached later do not appear.
    availablePort = Serial.list();

    l.setPosition(10, 70);
    l.setSize(80, 60);
    l.setItemHeight(15);
    l.setBarHeight(15);
    l.setColorBackground(ColorOfListBoxBackground);
    l.setColorActive(ColorOfListBoxActive);
    l.setColorForeground(ColorOfListBoxForeground);
    l.setValue(0);
    l.captionLabel().toUpperCase(true);
    l.captionLabel().set("AvailablePorts");
    l.captionLabel().setColor(ColorOfListBoxSetColor);
    l.captionLabel().style().marginTop = 3;
    l.valueLabel().style().marginTop = 3;
    for (int i = 0; i < availablePort.length; i++) {
      // Each item's value is its array index so controlEvent can map the selection back to a port
      // name.
      l.addItem(availablePort[i], i);
    }
  }

  /**
   * A 10-pixel toggle drawn as a square ("rec", anchored at its top-left corner) or a circle
   * ("ell", anchored at its centre); the type string decides both drawing and hit testing.
   */
  class ArsButtons {

    int posX,posY; 
    boolean buttonClicked;    
    String type;
    int ColorOfClickedButton = color(150);

    /**
     * Draws itself once on construction; draw redraws it each frame through drawGraphPanel.
     */
    ArsButtons(int x, int y, boolean clicked, String typeOfButton) {
      this.buttonClicked = clicked;
      posX = x;
      posY = y;
      type = typeOfButton;
      drawButton();
    }

    /**
     * Uses strict comparisons, so the border pixels do not count. For "rec" the hit area runs from
     * posX to posX+size; for "ell" it is the square of half-size around the centre, e.g. size 10
     * at (170, 400) accepts x from 166 to 174.
     */
    public boolean isButtonClicked(int posMouseX, int posMouseY,int sizeOfButton){
      boolean yesno = false;
      if ( type == "rec") {      
        if ( posMouseX < this.posX+sizeOfButton && posMouseX > this.posX && posMouseY < this.posY+sizeOfButton && posMouseY > this.posY ) {
          yesno = true;
        }
      } else if (type == "ell") {
        if (  posMouseX < this.posX+sizeOfButton/2 && posMouseX > this.posX-sizeOfButton/2 && posMouseY < this.posY+sizeOfButton/2 && posMouseY > this.posY-sizeOfButton/2  )  {
          yesno = true;
        }
      }
      return yesno;
    }

    public void buttonClick(){
      if (buttonClicked) {
        buttonClicked = false;
      } else {
        buttonClicked = true;
      }
    }
    
    /**
     * Draws an outer 10-pixel outline, then a 6-pixel inner shape filled grey when clicked or
     * background colour when not.
     */
    public void drawButton() {
      fill(ColorOfBackground);
      if ( type == "rec") {
        rect(posX, posY, 10, 10);
        if (buttonClicked) {
          fill(ColorOfClickedButton);
        } else {
          fill(ColorOfBackground);
        }
        rect(posX+2, posY+2, 6, 6);
      } else if (type == "ell") {
        ellipse(posX, posY, 10, 10);
        if (buttonClicked) {
          fill(ColorOfClickedButton);
        } else {
          fill(ColorOfBackground);
        }
        ellipse(posX, posY, 6, 6);
      }
    }
  }

  public void drawGraphPanel() {
    stroke(ColorOfListBoxForeground);
    strokeWeight(1.5f);
    fill(color(255, 255, 255));
    rect(graphPanelXPos, graphPanelYPos, graphPanelXSize, graphPanelYSize);
    fill(ColorOfBackground);
    rect(selectPanelXPos, selectPanelYPos, selectPanelXSize, selectPanelYSize);
    pauseBt.drawButton();
    stopBt.drawButton();
    rollAngBt.drawButton();
    pitchAngBt.drawButton();
    rollAngVelBt.drawButton();
    pitchAngVelBt.drawButton();


    strokeWeight(1);
    // Grid crosses 30 pixels wide at y = 140, 180, 220, 260, 300 and x = 210, 310, 410, 510.
    for ( int y = graphPanelYPos+panelGridYDivision; y < graphPanelYPos + graphPanelYSize; y += panelGridYDivision) {
      for ( int x = graphPanelXPos+buttonXDiv; x < graphPanelXPos + graphPanelXSize; x += buttonXDiv) {
        line(x+panelGridHalfLength, y, x-panelGridHalfLength, y);
        line(x, y+panelGridHalfLength, x, y-panelGridHalfLength);
      }
    }
    // Nine extra 30-pixel dashes along the zero line at x = 160 to 560, every 50 pixels, halving
    // the spacing of the grid crosses.
    int x = graphPanelXPos + graphPanelXSize/10;
    for (int i=0;i<9;i++) {
      line( x -panelGridHalfLength+i*graphPanelXSize/10, graphPanelYCenterPos, x +panelGridHalfLength+i*graphPanelXSize/10, graphPanelYCenterPos);
    }
  }

  public void drawText() {
    // Print Header Text
    textFont(bigfontText);
    fill(100);
    text("NT-ARSv1 Monitor", 10, 35);
    textFont(fontText);
    text("This Processing code is monitoring program for NT-ARSv1", 280, 51); 
    text("NT-ARSv1 Monitoring Ver. 0.80 by Jane Doe in Acme Works.", 280, 63);
    // Print Axis and Button
    text("x division = 1 second", graphPanelXPos + graphPanelXSize/2 - 50, graphPanelYPos + graphPanelYSize + 15);

    for ( int i = 0; i < graphYLabel.length ; i ++) {
      text(graphYLabel[i], graphPanelXPos -20, graphPanelYPos + panelGridYDivision*i + 5);
    } 
    // Labels start 11 pixels right of each button centre so they clear its 5-pixel radius.
    text("RollAngle", buttonXStartPos + 11, buttonYPos + 5);
    text("PitchAngle", buttonXStartPos + buttonXDiv + 11, buttonYPos + 5);
    text("RollAngVel", buttonXStartPos + buttonXDiv*2 + 11, buttonYPos + 5);
    text("PitchAngVel", buttonXStartPos + buttonXDiv*3 + 11, buttonYPos + 5);
    text("Pause", graphPanelXPos + 13, graphPanelYPos - 20);
    text("STOP", graphPanelXPos + 93, graphPanelYPos - 20);
  }

  public static void main(String[] passedArgs) {
    // PApplet.main starts the sketch by class name; any command-line arguments are appended after
    // that name.
    String[] appletArgs = { "monitorNTARSv1" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

}
