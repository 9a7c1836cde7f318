/*
 * Runs a Processing window that sets values and lower and upper limits for four servo channels and
 * sends them as short text commands over a serial port. Mouse handlers hit-test fixed pixel
 * regions of the background image, change servoVal, servoVLL, servoVUL or Ch_En for the channel
 * under the cursor, and queue a command through usbPortWrite. draw() later sends the queued text
 * in packets of at most usbPW characters every usbInt ms, and repaints only when a handler has
 * set drawFlag. serialEvent collects replies line by line for display, and a timer tick in draw()
 * drives the repeat for held buttons and a periodic ping.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

/**
 * Extends PApplet so Processing calls settings, setup and draw, plus the key, mouse and serial
 * callbacks below; all state lives in instance fields shared by these callbacks.
 */
public class Proc_4_Ch_Controller extends PApplet {

// **********************************************************************
//  Proc_4_Ch_Controller
//**********************************************************************
//  
//  Simple 4 channel USB servo controller
//  

Serial usbPort;     // Serial port

//**********************************************************************

boolean AngMode = false;
/**
 * Read by drawTxtCtrField to paint over old text before new text is drawn.
 */
int BB = 255;
int BG = 255;
int BR = 255;   // Background colour
/**
 * Count of enabled entries in Ch_En, refreshed by countChannels and reset by ClearChEn.
 */
int Ch_Cnt = 0;
/**
 * Above zero means usbPort is open; most handlers return early when it is below 1, so the controls
 * do nothing while disconnected.
 */
int comFlag=0;      // COM port enabled
int comListLength = 0;
String comName = "";
/**
 * Index into Serial.list() of the port last tried; getCOMPort advances it before opening, so
 * the first call opens the first port and repeated clicks cycle through the ports.
 */
int comPnt = -1;
String CopyData = "";
String CR="\r\n";
/**
 * Receive accumulator: serialEvent appends chunks here until a line feed arrives, then clears it.
 */
String data = "";
boolean data_loaded=false;
/**
 * Set to 1 by any change that needs repainting; draw() repaints the whole window once and clears
 * it, so frames without changes draw nothing new.
 */
int drawFlag=1;     // Draw Image
int Freq = 50;      // Pulse Frequency
String Help$ = "";
String HelpLast$ = "";
PImage img;
int index = 0;
/**
 * Period in ms of the tick in draw() that advances the ping counter and the held-button repeat.
 */
int interval = 20;
int JoyX0 = 316;    // X co-ordinate for joystick
int JoyX1 = 812;
int keyDwn = 0;
boolean keySHIFT = false;
int LastVal;
int LF = 10;        // Line Feed
/**
 * Held-button countdown in ticks of interval; 0 means no button is held.
 */
int mDwn = 0;
int mB;
// Mouse
int mON;
int mX;
int mXD;    // x offset
int mY;
int memState;
String msgCh = "0";
String msgCOM = "None";
String msgRx = ".";
String msgTx = ".";
int mXL;    // mouse x & y last value
int mYL;
/**
 * Next millis() time at which usbPortOp may send a packet; serialEvent also pushes it forward.
 */
int nextUsbms=0;
int nextMillis=0;
int PingCnt = 0;      // Ping Counter
String Released$ = "01/07/2025";
String Rx$ = "";
int servoLast = 0;    // servo last value
int servoLL = 0;      // servo LL
int servoTgt = 0;     // Target servo
int servoUL = 255;    // servo UL
/**
 * 1 while a drag that started on the slider track is in progress; mouseDragged moves the slider
 * only then, and mouseDown skips its repeat actions.
 */
int sliderDwn = 0;      // slider Down
int speedTQ = 0;
int TB = 0;
int TG = 0;         // Text colour Green G
int TR = 0;         // Text colour Red
/**
 * Pending outgoing text; usbPortWrite appends to it and usbPortOp drains it one packet at a time.
 */
String usbBuff = "";
int usbLen = 0;           // usb output message length
String usbMsg = "";       // usb output message
int usbInt = 90;    // USB Interval ms
int usbPW = 64;     // USB message packet width

/**
 * Arrays hold six entries, but drawing, defaults and the slider mapping use only indexes 0 to 3;
 * ClearChEn, countChannels and SetChEn cover all six.
 */
boolean[] Ch_En = new boolean[6];     // Channel Enable
int[] JoyXval = new int[6];           // Joystick X value (left side)
int[] servoVal = new int[6];          // Servo Values
int[] servoVLL = new int[6];          // Servo  Values lower limit
int[] servoVUL = new int[6];          // Servo  Values upper limit


//**********************************************************************

public void setup() {                           // Setup

  mON = 0;

  // Limits must exist before setXSlider runs, since its mapping divides by upper minus lower
  // limit.
  LoadDefArrays();

  ClearChEn();              // Clear Channel Enables

  img = loadImage("4-Channel Controller.png");

  textSize(15);                           // GUI Text Size
                               
  getCOMPort();               // Get COM Port

  println("Ready!");

  // Only queued when the port opened; draw() sends it on the first packet tick.
  sendExpRq();                // Request Experiment Settings

  setXSlider();

}

public void draw() {                        // Draw

 	
  // Repaints everything only when a handler flagged a change; the background image covers the
  // previous frame.
  if (drawFlag > 0) {

    background(img);              // Draw Background Image

    // Foreground
    drawChEn();
    drawServoVal();               // Draw Servo Values
    drawLLMsg();                  // Draw Servo Lower Limit
    drawULMsg();                  // Draw Servo Upper Limit
    drawJoyX();                   // Draw Joystick X
    drawCOMMsg();                 // Draw COM message
    drawRxMsg();                  // Draw Received guff
    drawTxMsg();                  // Draw Transmit message
    // The lamp shows while PingCnt is below 5, that is for the first ticks after each ping is
    // queued; reaching 5 forces a redraw without it.
    if (PingCnt<5) drawPingLamp();  // draw Ping Lamp (if link is present)
    drawHelp();                   // Draw Help
 
    drawFlag = 0;
  }

  if ( mON > 0 ) drawMouseXY();   // Mouse tracking

  // Packet sender: runs once per usbInt ms and writes at most usbPW characters of usbBuff.
  if (millis() >= nextUsbms) {            // USB Message Sender

    nextUsbms+=usbInt; 
    // If draw fell more than a period behind, the schedule restarts from now instead of firing
    // several catch-up sends in a row.
    if (nextUsbms<millis()) nextUsbms=millis()+usbInt;

    if ( comFlag > 0 ) {
      usbPortOp();
    }
    else
    {
      // Anything queued while no port is open is discarded.
      usbBuff="";
    }
        
  }

  if (millis() >= nextMillis) {           // Every interval ms

    nextMillis+=interval; 
    // Same catch-up guard as the packet sender, for the interval tick.
    if (nextMillis<millis()) nextMillis=millis()+interval;
    
    if ( comFlag > 0 ) {
    
      // Ping Counter
      
      PingCnt++;
      if ( PingCnt == 5 ) drawFlag = 1;     // Ping lamp off
      // With interval 20 ms, PingCnt climbs from 1 past 50 in 50 ticks, so a ping is queued about
      // once a second.
      if ( PingCnt > 50 ) {                 // Send Ping Request 
        PingCnt=1;
        usbPortWrite("#");
        drawFlag = 1;
      }
    }
    
    // mousePressed loads 25 (about 500 ms at 20 ms ticks); each expiry calls mouseDown and reloads
    // 5, repeating about every 100 ms until mouseReleased sets 0.
    if ( mDwn > 0 ) {                     // Mouse Down Time
      mDwn--;
      if (mDwn<1) {
        mDwn=5;
        mouseDown();
      }
    }
    
  }
}

public void keyPressed() {
  
    keyDwn=1;       // Key Down
    // SHIFT makes the increment and decrement handlers step by 5 instead of 1; any key release
    // clears it.
    if (keyCode==SHIFT) keySHIFT=true;
}

public void keyReleased() {

    keyDwn=0;       // Key Released
    keySHIFT=false;

}

public void mouseDragged() {

    mX=mouseX;                    // Read Mouse Co-ordinates
    mY=mouseY;

    // Only drags that began on the slider track move it, and always for the channel picked by
    // hovering.
    if ( sliderDwn > 0 ) readXSlider(servoTgt);    // joystick moved
}

/**
 * Repeat action for a held button, called from draw's tick rather than by Processing; covers the
 * arrows and enable column but not the drag track or limit fields.
 */
public void mouseDown() {            // Mouse down re-occurring action

  // A slider drag in progress suppresses the repeat so arrows under the cursor don't fire during
  // it.
  if ( sliderDwn == 1 ) return;

  if ( ((mY>=96)&&(mY<=281)) ) {      // Channel Buttons and slider

    // Holding on the enable column: after the 50-tick delay set in mousePressed, the current
    // channel's enable state is copied to every channel once, and zeroing mDwn stops further
    // repeats.
    if ( mX <= 74 ) {

      SetChEn();                      // Set Channel Enable (Slave to current)
      mDwn=0;
    }

    if ( ((mX>=279)&&(mX<=299)) ) decXSlider();   // X Slider Dec

    if ( ((mX>=828)&&(mX<=849)) ) incXSlider();   // X Slider Inc

    if ( ((mX>=172)&&(mX<=190)) ) setLLValDwn();    // LL dec
    if ( ((mX>=255)&&(mX<=273)) ) setLLValUp();     // LL Inc

    if ( ((mX>=856)&&(mX<=874)) ) setULValDwn();    // UL dec
    if ( ((mX>=940)&&(mX<=957)) ) setULValUp();     // UL Inc

  }
}

public void mouseMoved() {

  mX=mouseX;
  mY=mouseY;
  Help_Message();             // Draw Help Message
   
  // With tracking on, every move repaints so the crosshair from drawMouseXY doesn't leave trails.
  if ( mON > 0 ) drawFlag = 1;

  // Hovering over the channel rows picks servoTgt, which every other handler acts on; e.g. mY=200
  // gives (104*4)/185 = 2, and mY=281 gives 4, clamped to 3.
  if ((mY >= 96) && (mY <= 281)) { // Mouse tracking (servo ch select)
    
    servoTgt = ((mY-96)*4/185);     // Target servo 0-3
    if (servoTgt<0) servoTgt =0;
    if (servoTgt>3) servoTgt =3;
  }
}

public void mousePressed() {

  mX=mouseX;                    // Read Mouse Co-ordinates
  mY=mouseY;

  mB = mouseButton;      // Read Mouse Button
  
  // Starts the held-button countdown; draw() calls mouseDown when it runs out.
  mDwn = 25;                  // Mouse Down

  cursor(HAND);

  // DEBUG mouse position get
  if ( mX < 18 ) {
    if ( mY < 18 ) {
      if (mON<1) {
        mON = 1;        // Mouse tracking
      } 
      else
      {
        mON=0;        
        drawFlag = 1;
      }
    }
  }

  // RESET button region; sendRESET also restores local limits, values and enables.
  if ( ((mY>=25)&&(mY<=66)) ) {
    if ( ((mX>=874)&&(mX<=959)) ) {

      sendRESET();
    }
  }

  if ( ((mY>=96)&&(mY<=281)) ) {
    
    // Toggles the enable of the hovered channel and its pair; mDwn 50 makes a hold of about a
    // second copy that state to all channels via mouseDown.
    if ( mX <= 73 ) {
      toggleChEn();
      mDwn=50;
    }

    if ( ((mX>=173)&&(mX<=190)) ) setLLValDwn();    // LL dec
    if ( ((mX>=256)&&(mX<=273)) ) setLLValUp();     // LL Inc
    if ( ((mX>=278)&&(mX<=298)) ) decXSlider();     // X Slider Dec
    if ( ((mX>=829)&&(mX<=849)) ) incXSlider();     // X Slider Inc
    // A press on the track starts a drag; mXD keeps the offset between cursor and knob centre so
    // the knob doesn't jump to the cursor.
    if ( ((mX>298)&&(mX<829)) ) {                 // slider drag

      sliderDwn=1;
      mXD = mX-JoyXval[servoTgt];     // X offset
      readXSlider(servoTgt);
    }

    if ( ((mX>=856)&&(mX<=873)) ) setULValDwn();    // UL dec
    if ( ((mX>=940)&&(mX<=956)) ) setULValUp();     // UL Inc
  
    // Clicking a limit field sets that limit from the current value when mB is LEFT, otherwise
    // back to the default.
    if ( ((mX>190)&&(mX<256)) ) setLL();          // set Lower Limit
    if ( ((mX>873)&&(mX<940)) ) setUL();          // set upper limit
  }
          
  // COM field: a left click opens the next port in the list, a right click closes the current one.
  if ( ((mX >= 129)&&(mX <= 222))&&((mY >= 304)&&(mY <= 335)) ) {         // Click on COM Port
              
    if (mouseButton==LEFT) getCOMPort();
    else if (mouseButton==RIGHT) closeCOMPort();

  }
}

public void mouseReleased() {

  mX=mouseX;                    // Read Mouse Co-ordinates
  mY=mouseY;

  cursor(ARROW);
  // Ends both the held-button repeat and any slider drag.
  mDwn=0;
  sliderDwn=0;
}

public void serialEvent(Serial usbPort) {

  // Delays the next outgoing packet to at least 10 ms after incoming data.
  nextUsbms = millis()+10;                // Update USB port time
  
  Rx$=usbPort.readString();
  print(Rx$);                             // Debug Serial Monitor
  data += Rx$;
          
  // Nothing is handled until a line feed has arrived; partial lines wait in data.
  int RxLF = data.indexOf(LF);            // Find Line Feed
          
  if (RxLF>=0) {
    
    // Ping replies start with '#' and are not shown.
    if ( data.indexOf("#")==0) {          // Ping Reply
      
      data=trim(data);                    // Clear LF,CR from message
    }
    else if ( (data.indexOf("R")!=1) && (data.indexOf("U")!=1) )    // command returned
    { 
      // Other complete lines are shown unless their first R or first U is at index 1; the display
      // is cut to 20 characters.
      msgRx=data;                        // Show Received message in graphics window

      if ( data.length()>20 ) msgRx=data.substring(0, 20); // Trim length
    }
    // The whole accumulator is cleared, including any text after the line feed in the same chunk.
    data="";

    drawFlag=1;
  }
}

public void drawBlankouts() {

  stroke(255,255,255);
  strokeWeight(1);
  fill(255,255,255);      // White
  rect(438, 7, 336, 38);  // area 1
  
}

public void drawChEn() {
  
  strokeWeight ( 3 );

  // Channels are outlined in pairs, 0 with 1 and 2 with 3, matching the pairing kept by
  // toggleChEn.
  if ( Ch_En[0] || Ch_En[1] ) { noFill(); stroke(255,0,0); rect(19,97,54,89 ); }
  if ( Ch_En[2] || Ch_En[3] ) { noFill(); stroke(255,0,0); rect(19,191,54,89 ); }

  stroke(0,0,0);
  strokeWeight(1);
}

public void drawCOMMsg() {
  
  // Port name turns red while disconnected; TR is reset afterwards because the text colour fields
  // are shared by all text drawing.
  if ( comFlag < 1 ) TR = 255;        // Red text
  
  drawTxtCtrField(msgCOM, 176, 313);
  
  TR = 0;                             // Black text
}

public void drawHelp() {

  // Help text is drawn last in draw(), in blue; TB is reset afterwards like TR in drawCOMMsg.
  TR = 0;
  TG = 0;
  TB = 255;                           // Blue text
                                  
  drawTxtCtrField(Help$, 482, 358);

  TB = 0;                             // Black text
}

public void drawJoyX() {
  
  // Each knob is a box 32 pixels wide centred on JoyXval, filled red when its channel is enabled.
  int zXw = 16;                       // width in pixels 
   
  if ( comFlag < 1 ) return;

  stroke(0,0,0);
  strokeWeight(2);

  if (Ch_En[0]) fill(255,100,100);
  else fill(255,255,255);
  rect( JoyXval[0]-zXw, 100, zXw+zXw, 36 );
 
  if (Ch_En[1]) fill(255,100,100);
  else fill(255,255,255);
  rect( JoyXval[1]-zXw, 147, zXw+zXw, 36 );

  if (Ch_En[2]) fill(255,100,100);
  else fill(255,255,255);
  rect( JoyXval[2]-zXw, 195, zXw+zXw, 36 );
  
  if (Ch_En[3]) fill(255,100,100);
  else fill(255,255,255);
  rect( JoyXval[3]-zXw, 242, zXw+zXw, 36 );
}

public void drawLLMsg() {

  if ( comFlag < 1 ) return;
  
  int zX = 222;
  
  drawTxtCtrField( str(servoVLL[0]), zX, 111 );   
  drawTxtCtrField( str(servoVLL[1]), zX, 159 );
  drawTxtCtrField( str(servoVLL[2]), zX, 206 );
  drawTxtCtrField( str(servoVLL[3]), zX, 254 );
}

public void drawMouseXY() {
  int zX,zY;
  
  // Only draws when the mouse moved since the last draw.
  if ( (mX!=mXL) || (mY!=mYL) ) {               // Mouse position
  
    stroke(255,0,0,128);
    strokeWeight(1);
    line(0,mY,981,mY);
    line(mX,0,mX,413);
    
    // The label flips to the other side of the cursor past mid-window (490, 207) so it stays
    // inside the 982 by 414 window.
    if ( mX > 490 ) zX = mX-70; else zX = mX+6;
    if ( mY > 207 ) zY = mY-38; else zY = mY+8;
  
    stroke(0,0,0);
    fill(255,255,255);                  // White
    rect ( zX, zY, 64, 30);
  
    fill(0,0,0);
    text( "X="+mX, zX+4, zY+14 );
    text( "Y="+mY, zX+4, zY+28 );
  
    mXL = mX;
    mYL = mY;                           // Update mouse dwell      
  }
}

public void drawPingLamp() {

  if ( comFlag < 1 ) return;
  
  fill(255,0,0);
  stroke(255,0,0);

  rect (860, 308, 10, 22 );
}

public void drawRxMsg() {       // Draw RX Message

  // A run of spaces is drawn first to cover a longer previous message, since drawTxtField only
  // fills the width of the text it draws.
  drawTxtField("                                                 ", 294, 313);
  drawTxtField(msgRx, 294, 313);

}

public void drawServoVal() {
  
  int zX=120;
  
  if (comFlag <1) return;

  drawTxtCtrField( str(servoVal[0]), zX, 111 );   // Servo 1 Value
  drawTxtCtrField( str(servoVal[1]), zX, 159 );   // Servo 2 Value
  drawTxtCtrField( str(servoVal[2]), zX, 206 );   // Servo 3 Value
  drawTxtCtrField( str(servoVal[3]), zX, 254 );   // Servo 4 Value

}

public void drawTxtCtrField(String zM,int zX, int zY) {       // Draw Text Centered box

  // Shifts left by half the text width to centre on zX; e.g. text 40 pixels wide at zX=222 starts
  // at 202.
  zX-=(int)(textWidth(zM)/2);

  // The box is painted in background colour first so the old value underneath is hidden.
  stroke(BR,BG,BB);
  fill(BR,BG,BB);
  rect ( zX, zY, textWidth(zM), 15);

  fill(TR,TG,TB);
  text( zM, zX, zY+12 );
  
}

public void drawTxMsg() {       // Draw TX Message

  drawTxtField("                                             ", 613, 313);
  drawTxtField(msgTx, 613, 313);
}

public void drawTxtField(String zM, int zX, int zY) {       // Draw Text box

  stroke(242,242,242);
  fill(242,242,242);
  // Light grey box 8 pixels wider than the text, with the text inset 4 pixels.
  rect ( zX, zY, 8+textWidth(zM), 14 );
  
  fill(TR,TG,TB);
  text( zM, zX+4, zY+12 );
}

public void drawULMsg() {
  
  if ( comFlag < 1 ) return;
  
  int zX = 907;
  
  drawTxtCtrField( str(servoVUL[0]), zX, 111 );   
  drawTxtCtrField( str(servoVUL[1]), zX, 159 );
  drawTxtCtrField( str(servoVUL[2]), zX, 206 );
  drawTxtCtrField( str(servoVUL[3]), zX, 254 );
}

public void centreJoyX() {
  
  // Midpoint of the limits by integer division; e.g. limits 0 and 255 give 127.
  servoVal[servoTgt] = servoVLL[servoTgt] +
  (servoVUL[servoTgt]-servoVLL[servoTgt])/2;
  
  setSliderX();
  drawFlag = 1;
}

public void centreServo() {
  
  centreJoyX();                   // Joystick position
  
  servoLast = servoVal[servoTgt]; 
  
  // Sends SV with the centred value without checking Ch_En.
  msgTx="SV"+str(servoVal[servoTgt])+".";

  usbPortWrite(msgTx);
}

public void ClearChEn() {

  for ( int zC=0; zC < 6; zC++ ) Ch_En[zC] = false;
  Ch_Cnt=0;
}

public void closeCOMPort() {
  
  if ( comFlag > 0 ) {      // Serial link enabled
    // Clears the receive buffer before stopping; comFlag 0 then makes every sender and most
    // handlers do nothing.
    usbPort.clear();        // Clear rx buffer
    usbPort.stop();
    comFlag = 0;
    msgCOM = "----";
    drawFlag = 1;
    msgTx  =  "COM Port Closed";
    println(msgTx);
    
    // Enables are dropped so a new connection starts with all channels disabled.
    ClearChEn();
  }
}

public void countChannels() {
  
  Ch_Cnt=0;         // Channels enabled
  
  for ( int zC=0; zC<6; zC++) if ( Ch_En[zC] ) Ch_Cnt++;
}

public void decXSlider() {
  
  if (comFlag <1) return;
  
  // Does nothing at the lower limit; SHIFT steps by 5, then the value is clamped, e.g. value 3
  // with limit 0 becomes 0, not -2.
  if ( servoVal[servoTgt] > servoVLL[servoTgt] ) {

    servoLast = servoVal[servoTgt];

    if (keySHIFT) servoVal[servoTgt]-=5;
    else servoVal[servoTgt]--;      // Dec Servo Value 
              
    if ( servoVal[servoTgt] < servoVLL[servoTgt] ) servoVal[servoTgt] = servoVLL[servoTgt];
    
    setXSlider();
    
    // Targets 0 to 3 use PT/PV commands; higher targets use ST/SV with the index less 4.
    if ( servoTgt < 4 ) {
      msgTx = "PT"+str(servoTgt)+"."+"PV"+str(servoVal[servoTgt])+".";
    }
    else
    {
      msgTx = "ST"+str(servoTgt-4)+"."+"SV"+str(servoVal[servoTgt])+".";
    }
      
    // Only enabled channels are sent; a disabled channel still moves on screen and msgTx shows the
    // command without the '>' prefix.
    if ( Ch_En[servoTgt] ) {
        
      usbPortWrite(msgTx);            // Send servo value
      msgTx=">"+msgTx;                // flag for all channels
    }
      
    drawFlag = 1;
  }


}

public void exit(){
  
  // Sends what is queued and XX. at once as the last message, since draw() no longer runs before
  // Processing shuts down.
  usbPortWrite("XX.");
  while ( usbBuff.length() > 0 ) usbPortOp();
  delay(20);
  
  super.exit();             // tell Processing we are outta here now
}

public void getCOMPort(){             // Open/Close Coms Port

  if ( comFlag > 0 ) {                // Serial link enabled
    
    // An open port is closed before the next one in the list is tried.
    closeCOMPort();
    
    delay(100);                       // Give port time to close
  }

  
  //**********************************************************************
  comListLength = Serial.list().length;

  if ( comListLength > 0 ) {
      
    // comPnt advances before use, so with three ports successive calls open indexes 0, 1, 2, 0 and
    // so on; with one port it stays 0.
    comPnt++;

    if ( comPnt >= comListLength ) comPnt = 0;
    comName = Serial.list()[comPnt];

    println(comName);

    try {
      // Opens at 115200 baud; a failure leaves comFlag 0 and shows -Error-, and the next click
      // moves on to the next port.
      usbPort = new Serial(this, comName, 115200);
      comFlag = 1;
      msgCOM  =  comName;
      msgTx   =  "USB Connected";
      println(msgTx);       
    }
    catch (Exception e){
      comFlag = 0;
      msgCOM  =  "-Error-";
    }
  }
  else
  {
    comFlag = 0;
    msgCOM = "- NA -";
  }
    
  
  drawFlag = 1;
  
}


public void incXSlider(){
  
  if (comFlag <1) return;
  
  // Does nothing at the upper limit; SHIFT steps by 5, then the value is clamped to the upper
  // limit.
  if ( servoVal[servoTgt] < servoVUL[servoTgt] ) {

    servoLast = servoVal[servoTgt];

    if (keySHIFT) servoVal[servoTgt]+=5;
    else servoVal[servoTgt]++;      // Inc Servo Value
      
    if ( servoVal[servoTgt] > servoVUL[servoTgt] ) servoVal[servoTgt] = servoVUL[servoTgt];
    
    setXSlider();

    // Always builds a PT/PV command, whatever the target.
    msgTx = "PT"+str(servoTgt)+"."+"PV"+str(servoVal[servoTgt])+".";

    if ( Ch_En[servoTgt] ) {
        
      usbPortWrite(msgTx);            // Send servo value
      msgTx=">"+msgTx;                // flag for all channels
    }
      
    drawFlag = 1;
  }
}

public void LoadDefArrays() {
  
  for ( int zS = 0; zS<4; zS++) {
    // Values start at the upper limit, so every knob begins at the right end, JoyX1.
    servoVal[zS] = 255;         // Servo Value defo
    servoVLL[zS] = servoLL;     // Servo Lower Limit
    servoVUL[zS] = servoUL;     // Servo Upper Limit
  }
}

public void readXSlider(int zS) {
  
  if (comFlag <1) return;
  
  // Saved before the change so the comparison below can tell whether the drag altered the value.
  servoLast = servoVal[zS];

  // Knob centre is the cursor minus the grab offset, clamped to the track from JoyX0 to JoyX1.
  JoyXval[zS] = mX-mXD;                 // read cursor position
  JoyXval[zS] = max(JoyXval[zS], JoyX0);   // clamp to slider start
  JoyXval[zS] = min(JoyXval[zS], JoyX1);   // clamp to slider end

  // Maps the track position onto the limits, e.g. knob at 564 with limits 0 to 255 gives
  // (248*255)/496 = 127.
  servoVal[zS] = servoVLL[zS]+(((JoyXval[zS]-JoyX0)*(servoVUL[servoTgt]-servoVLL[servoTgt]))/(JoyX1-JoyX0));
  servoVal[zS] = max(servoVal[zS],servoVLL[zS]);      // clamp to lower limit
  servoVal[zS] = min(servoVal[zS],servoVUL[zS]);      // clamp to upper limit
    
  // Nothing is sent or redrawn when the drag did not change the value.
  if ( servoLast != servoVal[zS] ) {

    if ( zS <= 7 ) {
      
      // If the paired channel is between its ends, snap this one to an end
      if ( zS==0 ) {          // X 0,1
    
        if (( servoVal[1]>0) && (servoVal[1]<255)) {
          // Threshold 127 splits the range: e.g. a value of 130 snaps to 255 with the knob at
          // JoyX1, and 90 snaps to 0 at JoyX0.
          if (servoVal[zS]>=127) {
            servoVal[zS] = 255;
            JoyXval[zS] = JoyX1;
          }
          if (servoVal[zS]<127) {
            servoVal[zS] = 0;
            JoyXval[zS] = JoyX0;
          }
        }
      }
      if ( zS==1 ) {
    
        if (( servoVal[0]>0) && (servoVal[0]<255)) {
          if (servoVal[zS]>=127) {
            servoVal[zS] = 255;
            JoyXval[zS] = JoyX1;
          }
          if (servoVal[zS]<127) {
            servoVal[zS] = 0;
            JoyXval[zS] = JoyX0;
          }
        }
      }
      if ( zS==2 ) {
    
        if (( servoVal[3]>0) && (servoVal[3]<255)) {
          if (servoVal[zS]>=127) {
            servoVal[zS] = 255;
            JoyXval[zS] = JoyX1;
          }
          if (servoVal[zS]<127) {
            servoVal[zS] = 0;
            JoyXval[zS] = JoyX0;
          }
        }
      }
      if ( zS==3 ) {
    
        if (( servoVal[2]>0) && (servoVal[2]<255)) {
          if (servoVal[zS]>=127) {
            servoVal[zS] = 255;
            JoyXval[zS] = JoyX1;
          }
          if (servoVal[zS]<127) {
            servoVal[zS] = 0;
            JoyXval[zS] = JoyX0;
          }
        }
      }
    }    

    // Sends this channel and its pair together.
    sendServoVal();

    drawFlag = 1;
  }
}

public void sendButton(String zS) {
  
  if (comFlag <1) return;
  
  msgTx = zS;
  usbPortWrite(msgTx);
  drawFlag = 1;
}
    
public void sendExpRq() {
  
  msgTx = "SE.";
  
  usbPortWrite(msgTx);            // Request Experiment settings
  drawFlag = 1;
}

public void sendRESET() {
  
  // Local state is reset before the '!' command is queued, so the screen shows defaults at once.
  ClearChEn();
  LoadDefArrays();
  setXSlider();

  msgTx = "!";
  usbPortWrite(msgTx);
  drawFlag = 1;
 
}

public void sendServoVal() {
                
  servoLast = servoVal[servoTgt];         // Servo Value Limit      
            
  int zTgt=0;

  // Channel pairs are 0 with 1 and 2 with 3; any other target pairs with 0.
  if ( servoTgt == 0 ) zTgt = 1;
  else if ( servoTgt == 1 ) zTgt = 0;
  else if ( servoTgt == 2 ) zTgt = 3;
  else if ( servoTgt == 3 ) zTgt = 2;

  // Both values go in one message, e.g. target 2 at 100 with channel 3 at 40 gives
  // PT2.PV100.PT3.PV40.
  msgTx="PT"+str(servoTgt)+".PV"+str(servoVal[servoTgt])+".";
  msgTx+="PT"+str(zTgt)+".PV"+str(servoVal[zTgt])+".";
      
  if ( Ch_En[servoTgt] ) {
        
    usbPortWrite(msgTx);            // Send servo  value
    msgTx=">"+msgTx;                // flag for all channels
  }
  drawFlag = 1;

  println(">>"+msgTx);
 
}

public void SetChEn() {

  if ( comFlag < 1 ) return;

  int zS=servoTgt;            // Selected servo to be slave to
  
  // servoTgt walks over all six channels because sendServoVal reads its target from servoTgt; it
  // must be restored afterwards.
  servoTgt = 0;
  
  while ( servoTgt < 6 ) {             // Match All channels to current

    Ch_En[servoTgt] = Ch_En[zS];
    sendServoVal();          
    servoTgt++;
  }
   
  servoTgt = zS;      // Restore original servo target
  
  drawFlag = 1;
  countChannels();
  
}

public void setLL(){       // Set Lower Limit (mB = LEFT set from Value)

  if ( comFlag < 1) return;

  LastVal = servoVLL[servoTgt];

  if ( mB == LEFT ) {                                // Set from Value 
    servoVLL[servoTgt] = servoVal[servoTgt]; 
    // Keeps the lower limit below the upper one; e.g. value 255 with upper 255 gives lower 254.
    if ( servoVLL[servoTgt] >= servoVUL[servoTgt] ) servoVLL[servoTgt] -= 1;
  }
  else
  { 
    servoVLL[servoTgt] = servoLL;                    // Set to default
  }

  // Knob positions are recomputed because the mapping depends on the limits.
  setXSlider();

  drawFlag = 1;

  msgTx="PT";
  msgTx+=str(servoTgt)+".";
  msgTx+="PL"+str(servoVLL[servoTgt])+".";
      
  if ( Ch_En[servoTgt] ) {
        
    usbPortWrite(msgTx);            // Send servo value
    msgTx=">"+msgTx;                // flag for all channels
  }
}

public void setLLValDwn() {
  
  if ( comFlag < 1 ) return;

  int zLL=0;    // Lower limit
  
  // Decrement is allowed while above 0 (600 for targets above 3); the result is clamped only at 0.
  if ( servoTgt > 3 ) zLL=600;
              
  if ( servoVLL[servoTgt] > zLL ) {

    if (keySHIFT) servoVLL[servoTgt]-=5;
    else servoVLL[servoTgt]--;        // Dec (Lower Limit) servo

    if ( servoVLL[servoTgt] < 0 ) servoVLL[servoTgt] = 0;

    setXSlider();

    drawFlag = 1;

    msgTx="PT";
    msgTx+=str(servoTgt)+".";
    msgTx+="PL"+str(servoVLL[servoTgt])+".";
      
    if ( Ch_En[servoTgt] ) {
        
      usbPortWrite(msgTx);            // Send servo value
      msgTx=">"+msgTx;                // flag for all channels
    }
  }
  
}

public void setLLValUp() {
  
  if ( comFlag < 1 ) return;

  int zUL=255;    // Connected servos Upper Limit       
              
  if ( servoTgt > 3 ) zUL=2400; // Select axis upper limit for servo

  if ( servoVLL[servoTgt] < zUL ) {

    if (keySHIFT) servoVLL[servoTgt]+=5;
    else servoVLL[servoTgt]++;          // Inc Lower Limit

    if ( servoTgt < 4 ) {               // Servo?

      // Caps the lower limit one below the maximum so an upper limit above it still fits.
      if ( servoVLL[servoTgt] > 254 ) servoVLL[servoTgt] = 254;
    }
    else
    {
      if ( servoVLL[servoTgt] > 2399 ) servoVLL[servoTgt] = 2399;
    }
      
    // Raising the lower limit pushes the upper limit and the value up with it, e.g. lower 100 with
    // upper 100 becomes 100 and 101.
    if ( servoVLL[servoTgt] >= servoVUL[servoTgt] ) servoVUL[servoTgt] = servoVLL[servoTgt]+1;      
    if ( servoVal[servoTgt] < servoVLL[servoTgt] ) servoVal[servoTgt] = servoVLL[servoTgt];

    
    setXSlider();

    drawFlag = 1;                                 // refresh graphics

    msgTx="PT";
    msgTx+=str(servoTgt)+".";
    msgTx+="PL"+str(servoVLL[servoTgt])+".";
      
    if ( Ch_En[servoTgt] ) {
        
      usbPortWrite(msgTx);            // Send servo value
      msgTx=">"+msgTx;                // flag for all channels
    }
  }
  
}

public void setSliderX() {

  int zX0 = 259;            // Joystick limits
  int zX1 = 655;

  if ( comFlag < 1) return;

  // Maps servoTgt's value onto the track between zX0 and zX1, e.g. value 127 with limits 0 to 255
  // gives 259+(127*396)/255 = 456.
  JoyXval[servoTgt] = zX0+(((servoVal[servoTgt]-servoVLL[servoTgt])*(zX1-zX0))/(servoVUL[servoTgt]-servoVLL[servoTgt]));
  
  drawFlag = 1;
}

public void setUL(){       // Set upper Limit (mB = LEFT set from Value)

  if (comFlag <1) return;

  LastVal = servoVUL[servoTgt];

  if ( mB == LEFT ) {                                // Set from Value 
    servoVUL[servoTgt] = servoVal[servoTgt]; 
    // Keeps the upper limit above the lower one.
    if ( servoVUL[servoTgt] <= servoVLL[servoTgt] ) {
      servoVUL[servoTgt] = servoVLL[servoTgt]+1;
    }
  }
  else
  {
    servoVUL[servoTgt] = servoUL;               
  }

  setXSlider();

  drawFlag = 1;

  msgTx="PT"+str(servoTgt)+".";
      
  if ( Ch_En[servoTgt] ) {
        
    usbPortWrite(msgTx);            // Send servo value
    msgTx=">"+msgTx;                // flag for all channels
  }
}

public void setULValDwn() {
  
  if ( comFlag < 1) return;
    
  int zLL = 1;              // lower limit
  
  // Floor is 1 for channels 0 to 3 and 601 for higher targets.
  if ( servoTgt > 3 ) zLL = 601;
              
  if ( servoVUL[servoTgt] > zLL ) {
      
    if (keySHIFT) servoVUL[servoTgt] -= 5;
    else servoVUL[servoTgt] -= 1;           // Dec high

    // An upper limit stepped below 2 is clamped to the floor of 1, and the lower limit is pulled to
    // one below the upper; e.g. upper 1 leaves lower 0.
    if ( servoVUL[servoTgt] < 2 ) {
      servoVUL[servoTgt] = 1;             // Clamp upper limit
    }

    if ( servoVUL[servoTgt] <= servoVLL[servoTgt] ) servoVLL[servoTgt] = servoVUL[servoTgt]-1;
    // The value is pulled down into the new range.
    if ( servoVal[servoTgt] > servoVUL[servoTgt] ) servoVal[servoTgt] = servoVUL[servoTgt];
    
    setXSlider();

    drawFlag = 1;

    msgTx="PT"+str(servoTgt)+".";
      
    if ( Ch_En[servoTgt] ) {
        
      usbPortWrite(msgTx);            // Send servo value
      msgTx=">"+msgTx;                // flag for all channels
    }
  }
  
}

public void setULValUp() {
  
  if ( comFlag < 1 ) return;

  int zUL = 255;    // Connected servos Upper Limit       
              
  if ( servoTgt > 3 ) zUL = 2400; // Select axis upper limit for servo

  if ( servoVUL[servoTgt] < zUL ) {
      
    if (keySHIFT) servoVUL[servoTgt] += 5;
    else servoVUL[servoTgt] += 1;           // Inc high

    // Clamps a SHIFT step of 5 to the maximum, e.g. 253 becomes 255, not 258.
    if ( servoVUL[servoTgt] > zUL ) servoVUL[servoTgt] = zUL;
      
    setXSlider();

    drawFlag = 1;

    msgTx="PT"+str(servoTgt)+".";
      
    if ( Ch_En[servoTgt] ) {
        
      usbPortWrite(msgTx);            // Send servo value
      msgTx=">"+msgTx;                // flag for all channels
    }
  }
  
}

public void setXSlider() {
  
  for ( int zS=0; zS<4; zS++ ) {
  
    // Inverse of readXSlider's mapping for channels 0 to 3, e.g. value 255 with limits 0 to 255
    // gives 316+496 = 812; the division needs the two limits to differ.
    JoyXval[zS] = JoyX0+((servoVal[zS]-servoVLL[zS])*(JoyX1-JoyX0))/(servoVUL[zS]-servoVLL[zS]);
  }
    
  drawFlag = 1;
}

public void toggleChEn() {

  if ( comFlag < 1 ) return;
   
  Ch_En[servoTgt] = !Ch_En[servoTgt];

  // Paired channels share one enable so a pair is always sent together.
  if (servoTgt==0) Ch_En[1] = Ch_En[0];                   // Match CH Enables for Servo Sync
  if (servoTgt==1) Ch_En[0] = Ch_En[1];
  if (servoTgt==2) Ch_En[3] = Ch_En[2];                    
  if (servoTgt==3) Ch_En[2] = Ch_En[3];

  // When enabling, the pair's current values are sent; when disabling, sendServoVal sends nothing.
  sendServoVal();
  countChannels();

  drawFlag = 1;
}

public void usbPortOp() {             // USB outgoing Buffer

  usbLen = usbBuff.length();          // Get Buffer length

  if (usbLen<1) return;
 
  // At most usbPW characters leave per call; e.g. a 100-character buffer goes out as 64 now and
  // 36 on the next tick.
  if ( usbLen <= usbPW ) {            // USB packet
    
    usbPort.write(usbBuff);

    usbBuff = "";                     // Reset buffer
    usbLen = 0;
  }
  else
  {
    usbPort.write(usbBuff.substring(0, usbPW));
    
    usbBuff = usbBuff.substring(usbPW, usbBuff.length()); 

    usbLen = usbBuff.length();        // Get Buffer length
  }

}

public void usbPortWrite(String zmsg) {
  
  if ( comFlag > 0) {
    
    // Appends, so messages queued within one packet tick all go out in turn.
    usbBuff += zmsg;                  // message for clock cycle
  }
  else
  {
    usbBuff = "";
  }

}

public void Help_Message() {
  
  // Regions are tested in order, and a later match overwrites an earlier one.
  Help$ = "-";             // Draw Help Message

  if ( ((mX>=874)&&(mX<959)) ) {
    if ( ((mY>=25)&&(mY<=66)) ) {
      Help$ = "Click to send RESET command.";
    }                
  }
  
  if ( ((mY>=96)&&(mY<=281)) ) {          // Selecting Channel on the slider
    
    int zCh = servoTgt;

    if ( mX < 74 ) Help$ = "Click to toggle channel "+str(zCh)+" enable.";
    
    if ( (mX>=79)&&(mX<=162) ) {
      Help$ = "Channel "+str(zCh)+" slider value.";
    }
      
    if ( (mX>=173)&&(mX<=190) ) {
      Help$ = "Click to reduce channel "+str(zCh)+" lower limit.";
    }
      
    if ( (mX>=257)&&(mX<=272) ) {
     Help$ = "Click to increase channel "+str(zCh)+" lower limit.";
    }

    if ( (mX>=279)&&(mX<=300) ) {
      Help$ = "Click to reduce channel "+str(zCh)+" value.";
    }
      
    if ( (mX>=829)&&(mX<=849) ) {
      Help$ = "Click to increase channel "+str(zCh)+" value.";
    }
      
    if ( (mX>=301)&&(mX<=828) ) {
      Help$ = "Click and drag slider to adjust channel "+str(zCh)+" value.";
    }
      
    if ( (mX>=856)&&(mX<=874) ) {
      Help$ = "Click to reduce channel "+str(zCh)+" upper limit.";
    }
      
    if ( (mX>=940)&&(mX<=957) ) {
      Help$ = "Click to increase channel "+str(zCh)+" upper limit.";
    }
    
    if ( (mX>=191)&&(mX<=256) ) {
      Help$ = "Channel "+str(zCh)+" lower limit. Click to set from slider.";
    }
      
    if ( (mX>=875)&&(mX<=939) ) {
      Help$ = "Channel "+str(zCh)+" upper limit. Click to set from slider.";
    }
  }
  
  if (((mY >= 304))&&((mY <= 335))) {
    
    if ( (mX>=129)&&(mX<=222) ) {
  
      if (comFlag<1) 
      {
        Help$ = "USB port is disconnected. Click-left to connect.";
      }
      else Help$ = "USB port is connected. Click-right to disconnect.";
    }

    if ( (mX>=290)&&(mX<=540) ) {
      Help$ = "Messages received from USB port.";
      }
    if ( (mX>=608)&&(mX<=839) ) Help$ = "Messages sent to the USB port.";
    if ( (mX>=857)&&(mX<=875) ) Help$ = "Ping lamp. Flashes when connected.";
  }
  
  if (((mX >=14))&&((mX <= 63))) {
    if (((mY >= 325))&&((mY <= 372)))
      Help$ = "App written in Processing.   https://processing.org/";
  }

  if (((mX >=130))&&((mX <= 838))) {
    if (((mY >= 349))&&((mY <= 382))) Help$ = "Hello";
  }
  
  if (((mX >=849))&&((mX <= 966))) {
    if (((mY >= 358))&&((mY <= 372))) Help$ = "Author: SampleMaker     Released: "+Released$;
  }
          
  // Only a change of text triggers a repaint, so plain mouse movement doesn't redraw every frame.
  if ( !Help$.equals(HelpLast$) ) {
    HelpLast$ = Help$;
    drawFlag = 1;
  }
}

public void settings() {

// Processing requires size() in settings() when the sketch runs as a plain Java class; the
// hard-coded pixel regions assume this window size.
size(982, 414);               // Window Size 982x414

}

  static public void main(String[] passedArgs) {
    // Launches the sketch by class name, appending any command-line arguments.
    String[] appletArgs = new String[] { "Proc_4_Ch_Controller" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
