/*
 * Keeps a game's high-score table, the player's name entry, its saved settings and a full saved
 * game, and draws wrapped, outlined and scrolling text. All state is static and shared. The
 * wrapped-text methods share lineCount, linesPerPage and scrollOffset. The table methods share
 * nameChars, scores and entryCount, which initScoreTable sizes, so it must run before
 * readSettings, drawScoreTable, insertScore or isHighScore. The record-store methods share one
 * open RecordStore that openStore sets and closeStore clears. Name entry runs prepareInput, then
 * drawNameInput once per frame, then insertScore, sendScore or handleServerReply, with
 * writeSettings saving the result.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class HighScoreManager {

	/**
	 * Replaced by a newly configured submitter in initKeys, so initKeys should run before
	 * sendScore or handleServerReply.
	 */
	private static ScoreSubmitter hsClient = new ScoreSubmitter();
	//key codes of the star, hash and soft keys
	public static int starKeyCode = 0; 
	public static int hashKeyCode = 0;
	public static int rightSoftKeyCode = 0;
	public static int leftSoftKeyCode = 0;
	
	/**
	 * Pre-rendered text images filled by renderTextImage, indexed 0 to 17.
	 */
	static Image[] textImages = new Image[18];
	/**
	 * Index of the first wrapped line that drawWrappedText draws; lines before it are measured but
	 * skipped.
	 */
	static int scrollOffset = 0;
	/**
	 * Wrapped line count from computeLineLayout; 0 means no layout yet, so the draw methods
	 * recompute it and setting it back to 0 forces a new layout for new text or a new box.
	 */
	static int lineCount = 0;
	static int linesPerPage = 0;		
	/**
	 * Marquee state kept between drawMarquee calls: index of the first drawn character, end of the
	 * drawn slice, x of the whole text and the y it is drawn at.
	 */
	public static int marqueeIndex = 0;
	public static int marqueeEnd = 0;
	public static int marqueeX = 0;
	public static int textY = 0;
	public static StringBuffer marqueeText;
	
	/**
	 * Index 0 is written for true and index 1 for false, so each flag record is a single byte
	 * taken from offset 0 or 1.
	 */
	private static final byte[] boolBytes = {84, 70}; //these represent the char values 'T' and 'F'
	/**
	 * The one store open at a time; null when closed.
	 */
	private static RecordStore recordStore = null;
	public static int nameLength = 5;
	public static int entryCount = 0;
	/**
	 * Flattened names: entry i uses indexes i*nameLength to i*nameLength+nameLength-1, so with
	 * nameLength 5 entry 2 is 10 to 14.
	 */
	public static char[] nameChars;
	/**
	 * Name being typed; its last character is the letter currently being cycled or a space
	 * placeholder for the next one.
	 */
	public static StringBuffer inputBuffer = new StringBuffer("");
	/**
	 * Last name entered; persisted in settings record 5 and used to seed inputBuffer.
	 */
	public static StringBuffer lowerText = new StringBuffer("");
	/**
	 * Indexed by digit, key code minus '0'; repeated presses of one key step through its string.
	 */
	public static String[] keypadLetters = {"_@. 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
	public static int[] scores;
	public static char defaultChar = 'A';
	public static int pendingCount = 0;
	public static int lastSize = 0;
	public static boolean isDirty = false;
	public static String pendingText ="";
	public static int inputMode = 0;
	
	/**
	 * Finds the key codes for the soft keys; star and hash are taken as their character codes.
	 */
	public static void initKeys(Canvas myCanvas) {
		
		starKeyCode = '*';
		hashKeyCode = '#';
		
		boolean isSiemensPhone = false;
		
		// If a vendor-specific image class can be loaded, fixed soft key codes -1 and -4 are used
		// and no scan is made.
		try {
			Class.forName("com.siemens.mp.lcdui.Image");
			isSiemensPhone = true;
		} catch(ClassNotFoundException classNotFoundException) {
		}
		
		if(isSiemensPhone == true) {
			leftSoftKeyCode = -1;
			rightSoftKeyCode = -4;
		} else {
			// Asks the canvas to name each code from -127 to 126; a name containing "SOFT" and "1"
			// gives the left key, "SOFT" and "2" the right, and a later match overwrites an
			// earlier one. Codes the canvas rejects throw and are skipped.
			for(int j = -127; j < 127; j++) {
				try {
					String tempKeyName = myCanvas.getKeyName(j);
					tempKeyName = tempKeyName.toUpperCase();
					if(tempKeyName.indexOf("SOFT") >= 0) {
						if(myCanvas.getKeyName(j).indexOf("1") >= 0) leftSoftKeyCode = j;
						if(myCanvas.getKeyName(j).indexOf("2") >= 0) rightSoftKeyCode = j;
					}
				} catch(Exception e) { }
			}
			
			// The fallback is used only when neither key was found; if just one was found, the
			// other stays 0.
			if(leftSoftKeyCode == 0 && rightSoftKeyCode == 0) {
				leftSoftKeyCode = -6;
				rightSoftKeyCode = -7;
			}
		}
		
		hsClient = new ScoreSubmitter();
		hsClient.setClientId(2);
		hsClient.setPassword("YOUR_PASSWORD");
		hsClient.setGameId(20);
	}	

	/**
	 * The image is the text width plus 2 wide and the font height plus 2 tall, and the text is drawn
	 * at (1,1) so the outline around it fits. sourceIndex must be 0 to 17.
	 */
	public static void renderTextImage(int sourceIndex, Font sourceFont, StringBuffer sourceText) {
		
		int textWidth = sourceFont.stringWidth(sourceText.toString()) + 2;
		int imageHeight = sourceFont.getHeight() + 2;
		
		textImages[sourceIndex] = Image.createImage(textWidth, imageHeight);
		Graphics offGraphics = textImages[sourceIndex].getGraphics();
		offGraphics.setFont(sourceFont);
		offGraphics.setClip(0, 0, textWidth, imageHeight);
		offGraphics.setColor(0x303060);
		// Same background colour as the score table, so the image blends with it.
		offGraphics.fillRect(0, 0, textWidth, imageHeight);
		// Black outline with white text, at (1,1) so the one-pixel outline stays inside the image.
		drawOutlinedString(offGraphics, sourceText, 1, 1, Graphics.TOP|Graphics.LEFT, 0x000000, 0xffffff);
	}

	/**
	 * Draws a light rounded box with scroll arrows and the current page of wrapped text inside it.
	 */
	public static void drawWrappedBox(Graphics gActive, Font activeFont, int activeHeight, StringBuffer activeText, int boxX, int boxY, int boxWidth, int boxHeight) {
	    int textStartY, totalHeight;
	    
		// The text block is centred vertically over the lines actually shown, for example boxY 10,
		// boxHeight 100, activeHeight 12 and 3 lines give textStartY 10+4+((100-8-36)>>1) = 42 and
		// totalHeight 36; it uses lineCount and linesPerPage left by an earlier layout.
		if(lineCount < linesPerPage) {
			textStartY = boxY + 4 + ((boxHeight - 8 - (activeHeight * lineCount)) >> 1);
			totalHeight = activeHeight * lineCount;
		} else {
			textStartY = boxY + 4 + ((boxHeight - 8 - (activeHeight * linesPerPage)) >> 1);
			totalHeight = activeHeight * linesPerPage;
		}
			
		gActive.setClip(boxX, boxY, boxWidth, boxHeight);
		
		gActive.setColor(0xe0e0e0);
		gActive.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 8);
		gActive.setColor(0x000000);
		// Down arrow near the bottom edge while lines remain below the visible page.
		if(scrollOffset + linesPerPage < lineCount) {
			gActive.drawLine(boxX+(boxWidth>>1)-2, boxY+boxHeight-4, boxX+(boxWidth>>1)+2, boxY+boxHeight-4);
			gActive.drawLine(boxX+(boxWidth>>1)-2, boxY+boxHeight-4, boxX+(boxWidth>>1), boxY+boxHeight-1);
			gActive.drawLine(boxX+(boxWidth>>1)+2, boxY+boxHeight-4, boxX+(boxWidth>>1), boxY+boxHeight-1);
		}
		// Up arrow near the top edge once the text has been scrolled.
		if(scrollOffset != 0) {
			gActive.drawLine(boxX+(boxWidth>>1)-2, boxY+4, boxX+(boxWidth>>1)+2, boxY+4);
			gActive.drawLine(boxX+(boxWidth>>1)-2, boxY+4, boxX+(boxWidth>>1), boxY+1);
			gActive.drawLine(boxX+(boxWidth>>1)+2, boxY+4, boxX+(boxWidth>>1), boxY+1);
		}
	    
	    // drawWrappedText takes its position, width and height from this clip, so the clip must be
	    // set before calling it.
	    gActive.setClip(boxX + 4, textStartY, boxWidth - 8, totalHeight);
	    drawWrappedText(gActive, activeFont, activeHeight, activeText);
	}
	
	/**
	 * Wraps text at spaces to the clip width, with '|' forcing a break, centres each line in the
	 * clip, skips the first scrollOffset lines and returns once the next line would pass the clip
	 * bottom.
	 */
	public static void drawWrappedText(Graphics offGraphics, Font activeFont, int activeHeight, StringBuffer activeText) {
	    int i, sliceStart, lastSpace;
	    int scrollIndex = 0;
		if(lineCount == 0) {
			computeLineLayout(activeFont, activeHeight, activeText, offGraphics.getClipWidth(), offGraphics.getClipHeight());
		}
	    i=sliceStart=lastSpace=0;
	    int anchorX = offGraphics.getClipWidth() >> 1;
	    anchorX = anchorX + offGraphics.getClipX();
	    int anchorY = offGraphics.getClipY();
	    // The last y at which a whole line still fits inside the clip.
	    int maxY = anchorY + offGraphics.getClipHeight() - activeHeight;
	   
	    for(i=0; i<activeText.length(); i++) {  
	      // sliceStart..i is the candidate line; when it is too wide, the line up to lastSpace,
	      // the last space that still fitted, is drawn and the next line starts after that space.
	      if(activeText.charAt(i)==' ' || activeText.charAt(i)=='|') {
	          
	        if(activeFont.stringWidth(activeText.toString().substring(sliceStart,i)) > offGraphics.getClipWidth()) {
	          // When one word alone is wider than the clip, lastSpace lies before sliceStart, so
	          // nothing is drawn for that line but scrollIndex still advances.
	          if(scrollOffset <= scrollIndex && sliceStart <= lastSpace) {
	            offGraphics.drawString(activeText.toString().substring(sliceStart,lastSpace), anchorX, anchorY, Graphics.TOP|Graphics.HCENTER);
	            anchorY += activeHeight;
	            if(anchorY > maxY) return;  
	          }
	              
	                sliceStart=lastSpace+1;
	                scrollIndex++;
	                // A '|' is taken again after the break, so it still ends the line after it.
	                if(activeText.charAt(i)=='|' && lastSpace < i) { lastSpace = i; i--; }
	        }
	        else if(activeText.charAt(i)=='|') {
	          // A '|' whose line fits ends it at once, drawing everything before the '|'.
	          if(scrollOffset <= scrollIndex) {
	            offGraphics.drawString(activeText.toString().substring(sliceStart,i), anchorX, anchorY, Graphics.TOP|Graphics.HCENTER);
	            anchorY += activeHeight;
	            if(anchorY > maxY) return;
	          }
	          
	          sliceStart=i+1;
	          scrollIndex++;
	        }
	        else {
	        // A space that still fits becomes the next possible break.
	        lastSpace=i;
	    }
	        
	      } else if(i+1>=activeText.length()) {
	        
	          // At the last character, which is neither space nor '|'; the width test leaves that
	          // character out, then whatever remains is drawn as the last line. Example: "AB CD
	          // EF" where "AB CD E" is too wide draws "AB CD", restarts at 6 and draws "EF".
	          if(activeFont.stringWidth(activeText.toString().substring(sliceStart,i)) > offGraphics.getClipWidth()) {
	            if(scrollOffset <= scrollIndex && sliceStart <= lastSpace) {
	              offGraphics.drawString(activeText.toString().substring(sliceStart,lastSpace), anchorX, anchorY, Graphics.TOP|Graphics.HCENTER);
	              anchorY += activeHeight;
	              if(anchorY > maxY) return; 
	            }
	            sliceStart=lastSpace+1;
	            scrollIndex++;
	          }
	          offGraphics.drawString(activeText.toString().substring(sliceStart,i+1), anchorX, anchorY, Graphics.TOP|Graphics.HCENTER);  
	    }
	  }
	
	}  
	
	/**
	 * Same wrapping as drawWrappedText, but lines are placed by pixel y starting at lineOffset;
	 * only lines that reach below offDraw are drawn, and drawing stops once lineOffset passes
	 * offDraw plus the clip height, so offDraw acts as the top of the visible window.
	 */
	public static void drawWrappedLines(Graphics offGraphics, Font activeFont, int activeHeight, StringBuffer activeText, int lineOffset, int offDraw) {
	    int i, sliceStart, lastSpace, anchorX, maxY;
	    int scrollIndex = 0;
		if(lineCount == 0) {
			computeLineLayout(activeFont, activeHeight, activeText, offGraphics.getClipWidth(), offGraphics.getClipHeight());
		}
    
	    i=sliceStart=lastSpace=0;	
	    anchorX = offGraphics.getClipWidth() >> 1;
	    anchorX = anchorX + offGraphics.getClipX();
	    maxY = offDraw + offGraphics.getClipHeight();

	    for(i=0; i<activeText.length(); i++) {  
	      // Tested once per character, so a line that starts just above the limit may still be
	      // drawn and is cut by the clip.
	      if(lineOffset > maxY) return;
	      if(activeText.charAt(i)==' ' || activeText.charAt(i)=='|') {
	          
	        if(activeFont.stringWidth(activeText.toString().substring(sliceStart,i)) > offGraphics.getClipWidth()) {
	          if(lineOffset+activeHeight > offDraw) offGraphics.drawString(activeText.toString().substring(sliceStart,lastSpace), anchorX, lineOffset, Graphics.TOP|Graphics.HCENTER);  
	          lineOffset += activeHeight;
	          sliceStart=lastSpace+1;
	          // After this, lastSpace equals i, so on the second visit to the same '|' the test
	          // fails and the loop cannot keep stepping back.
	          if(activeText.charAt(i)=='|' && lastSpace < i) { lastSpace = i; i--; }
	        }
	        else if(activeText.charAt(i)=='|') {
	          if(lineOffset+activeHeight > offDraw) offGraphics.drawString(activeText.toString().substring(sliceStart,i), anchorX, lineOffset, Graphics.TOP|Graphics.HCENTER);  
	          lineOffset += activeHeight;
	          sliceStart=i+1;
	        }
	        else {
	          lastSpace=i;
	      }
	        
	      } else if(i+1>=activeText.length()) {
	              
	          if(activeFont.stringWidth(activeText.toString().substring(sliceStart,i)) > offGraphics.getClipWidth()) {
	            if(lineOffset+activeHeight > offDraw) offGraphics.drawString(activeText.toString().substring(sliceStart,lastSpace), anchorX, lineOffset, Graphics.TOP|Graphics.HCENTER);   
	            lineOffset += activeHeight;  
	            sliceStart=lastSpace+1;
	          }
	          // The final line is drawn without the offDraw test.
	          offGraphics.drawString(activeText.toString().substring(sliceStart,i+1), anchorX, lineOffset, Graphics.TOP|Graphics.HCENTER);    
	    }
	  }
	
	} 
	
	/**
	 * Runs the same wrapping scan as the draw methods without drawing, so its count matches the
	 * lines they produce for the same font and width.
	 */
	public static void computeLineLayout(Font activeFont, int activeHeight, StringBuffer activeText, int clipWidth, int clipHeight)   {
	    int i, sliceStart, lastSpace, lineCounted;
	    
	    i = sliceStart = lastSpace = lineCounted = 0;
	        
	    //Count the lines the text needs at the available box width    
	    for(i=0; i<activeText.length(); i++) {  
	      if(activeText.charAt(i)==' ' || activeText.charAt(i)=='|') {
	        
	        if(activeFont.stringWidth(activeText.toString().substring(sliceStart,i)) > clipWidth) {
	            sliceStart=lastSpace+1;
	            lineCounted++;
	            // The '|' is visited again so it can still end the following line; lastSpace < i
	            // stops a second step back.
	            if(activeText.charAt(i)=='|' && lastSpace < i) { lastSpace = i; i--; }
	        }
	        else if(activeText.charAt(i)=='|') {
	          sliceStart=i+1;
	          lineCounted++;
	        }
	        else {
	          lastSpace=i;
	      }
	        
	      } else if(i+1>=activeText.length()) {
	        
	          if(activeFont.stringWidth(activeText.toString().substring(sliceStart,i)) > clipWidth) {
	              sliceStart=lastSpace+1;
	            lineCounted++;	
	          }
	          // The final line is always counted, so any non-empty text gives at least one line;
	          // empty text leaves lineCount 0 and the draw methods lay it out again on every call.
	          lineCounted++; 
	    }
	  }
	  lineCount = lineCounted;
	  // Integer division: a 50 pixel clip with 12 pixel lines holds 4 lines.
	  linesPerPage = clipHeight / activeHeight;
	}
	
	/**
	 * Draws the text eight times, shifted one pixel in each direction, in the edge colour and then
	 * once on top in the fill colour, giving a one-pixel outline; the caller must leave a pixel of
	 * room around the text.
	 */
	public static void drawOutlinedString(Graphics gTemp, StringBuffer sText, int sX, int sY, int sAnc, int sEdge, int sFill) {
	    gTemp.setColor(sEdge);
	    for(int i=-1; i<2; i++) {
	      for(int j=-1; j<2; j++) {
	        if(i != 0 || j != 0) gTemp.drawString(sText.toString(), sX+j, sY+i, sAnc);
	      }
	    }
	    gTemp.setColor(sFill);
	    gTemp.drawString(sText.toString(), sX, sY, sAnc);	
	}
	
	/**
	 * Slides marqueeText by slideDirection pixels per call and draws only the characters from
	 * marqueeIndex to marqueeEnd that can overlap 0..marqueeWidth; marqueeText must be set first.
	 */
	public static void drawMarquee(Graphics gTemp, Font offFont, int slideDirection, int marqueeWidth) {
		boolean startCheck = false;
		// Zero or negative movement is leftward, so characters are skipped as they leave the left
		// edge; positive movement skips while the prefix end is past the right edge.
		if(slideDirection <= 0) startCheck = true;
		marqueeX += slideDirection;
		while((startCheck == true && (marqueeX + offFont.stringWidth(marqueeText.toString().substring(0, marqueeIndex)) < 0)) ||( startCheck == false && (marqueeX + offFont.stringWidth(marqueeText.toString().substring(0, marqueeIndex)) > marqueeWidth))) {
			marqueeIndex += 1;
		
			// Once every character has passed, the text restarts from the far edge: leftward text
			// re-enters at marqueeWidth, rightward text at 0.
			if(marqueeIndex >= marqueeText.length()) {
				if(slideDirection <= 0) 
					marqueeX = marqueeWidth;
				else 
					marqueeX = 0;
				marqueeIndex = 0;
				marqueeEnd = 0;
			}
		}
	
		// Stepping back one character keeps a partly visible first character on screen.
		if(marqueeIndex > 0) marqueeIndex -= 1;
		if(marqueeEnd < marqueeIndex) marqueeEnd = marqueeIndex;
		// Screen x of the first drawn character: the text origin plus the width of the skipped
		// prefix.
		int scrollStart = 	marqueeX + offFont.stringWidth(marqueeText.toString().substring(0, marqueeIndex));
		// Extends the slice until it covers marqueeWidth or reaches the end of the text; the step
		// back keeps marqueeEnd at most the text length, so substring stays valid.
		while(marqueeX + offFont.stringWidth(marqueeText.toString().substring(marqueeIndex, marqueeEnd)) < marqueeWidth) {
				marqueeEnd += 1;
				if(marqueeEnd > marqueeText.length()) {
					marqueeEnd -= 1;
					break;
				}
		}

		gTemp.setColor(0xffffff);
		gTemp.drawString(marqueeText.toString().substring(marqueeIndex, marqueeEnd), scrollStart , textY, Graphics.TOP|Graphics.LEFT);
	}
	
	/**
	 * Opens or creates the named store only when none is open; if another store is already open it
	 * is kept and the name is ignored, so callers close one store before using another. An open
	 * failure is swallowed and recordStore stays null.
	 */
	private static void openStore(StringBuffer storeName_in) throws RecordStoreException   {
	  try {
	    if(recordStore == null) 
	      recordStore = RecordStore.openRecordStore(storeName_in.toString() , true);	
	  }
	  catch (RecordStoreException recordStoreException) { }
	  
	    }
	  
	/**
	 * Clearing the handle lets the next openStore open a store again.
	 */
	private static void closeStore() throws RecordStoreException	  {
	  try
	  {
	    if(recordStore != null)
	    {
	      recordStore.closeRecordStore();
	      recordStore = null;
	    }
	  } catch (RecordStoreException recordStoreException) { } 
	}	
	
	/**
	 * Loads settings from store "ABSET4": record 1 unlock flag, 2 sound, 3 saved-game flag, 4
	 * maxUnlocked with names and scores, 5 the last name as UTF; an empty store is filled with
	 * defaults in that order, since record IDs follow the order of addRecord.
	 */
	public static void readSettings(GameScreen callerClass) {
		String storeName = new String("ABSET4");	 
		try	{
		    openStore(new StringBuffer(storeName));
		      
			if(recordStore.getNumRecords() == 0) {
		      // Offset 1 stores the false byte and offset 0 the true byte.
		      recordStore.addRecord(boolBytes, 1, 1); //unlock flag
		      callerClass.unlocked[0] = false;
		      recordStore.addRecord(boolBytes, 0, 1); //sound setting
		      MidiPlayer.soundEnabled = true;
		      recordStore.addRecord(boolBytes, 0, 1); //saved game
		      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		      DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
		      byte[] byteStorage = null;
		      // Record 4 starts with 0, followed by nameChars.length chars and entryCount ints,
		      // the same layout writeSettings writes.
		      outputStream.writeInt(0);
			  for(int j=0; j<nameChars.length; j++) {
				  nameChars[j] = '.'; 
				  outputStream.writeChar(nameChars[j]);	
			  }
		      for(int i=0; i<entryCount; i++) {
				  // Default scores step down by 1000: with entryCount 5 they are 5000, 4000, 3000,
				  // 2000, 1000.
				  scores[i] = (entryCount * 1000) - (i * 1000);
				  outputStream.writeInt(scores[i]);
		      }
		      byteStorage = byteArrayOutputStream.toByteArray();
		      recordStore.addRecord(byteStorage, 0, byteStorage.length);
		      outputStream=null;
		      byteArrayOutputStream=null;
		      byteStorage = null;
		      ByteArrayOutputStream byteArrayInfo = new ByteArrayOutputStream();
		      DataOutputStream outputInfo = new DataOutputStream(byteArrayInfo);
		      byte[] infoStorage = null;
		      // A single space keeps record 5 a readable UTF string.
		      outputInfo.writeUTF(" ");
					infoStorage = byteArrayInfo.toByteArray();
					recordStore.addRecord(infoStorage, 0, infoStorage.length);
		      outputInfo=null;
		      byteArrayInfo=null;
		      infoStorage = null;
			} else {
			  byte[] inflate = recordStore.getRecord(1);
			  // Only a one-byte record is read; the true byte gives true, any other byte false.
			  if(inflate != null && inflate.length == 1) callerClass.unlocked[0] = (inflate[0] == boolBytes[0]);
			  inflate = recordStore.getRecord(2);
			  if(inflate != null && inflate.length == 1) MidiPlayer.soundEnabled = (inflate[0] == boolBytes[0]);

			  inflate = recordStore.getRecord(3);
			  
			  // How much of record 4 is read depends on the current nameChars length and
			  // entryCount.
			  if(entryCount != 0) {			  
		 		  inflate = null;
				  // The store is still open, so this call keeps it.
				  openStore(new StringBuffer(storeName));
				  inflate = recordStore.getRecord(4);
				  ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(inflate);
				  DataInputStream inputStream = new DataInputStream(byteArrayInputStream);
			      callerClass.maxUnlocked = inputStream.readInt();
				  for(int j=0; j<nameChars.length; j++) nameChars[j] = inputStream.readChar();
				  for(int i=0; i<entryCount; i++) scores[i] = inputStream.readInt();
			      inputStream=null;
			      byteArrayInputStream=null;
			      inflate = null;
			  }
			  
			  inflate = null;
			  openStore(new StringBuffer(storeName));
			  inflate = recordStore.getRecord(5);
			  ByteArrayInputStream byteArrayUTF = new ByteArrayInputStream(inflate);
			  DataInputStream utfStream = new DataInputStream(byteArrayUTF);
			  // The stored name replaces lowerText.
			  if(lowerText.length() > 0) {
				  lowerText.delete(0, lowerText.length());
			  }
			  lowerText.append(utfStream.readUTF());
			  utfStream=null;
			  byteArrayUTF=null;
			  inflate = null;
			}
	      System.out.println("*No Problem with getSettings");
	      closeStore();
	      	}	
		  catch (Exception e) 	{
			  // On any failure everything falls back to defaults: maxUnlocked 1, dotted names and
			  // the descending default scores.
			  callerClass.maxUnlocked = 1;
			  for(int j=0; j<nameChars.length; j++) nameChars[j] = '.';
			  for(int i=0; i<entryCount; i++) 
				  scores[i] = (entryCount * 1000) - (i * 1000);
			  lastSize = 0;
			  System.out.println("*** Problem with Standard.getSettings()"+e.getMessage());
			  // Closing here keeps the next openStore from reusing this store.
			  try { closeStore(); } catch(RecordStoreException x) { }
			}
		System.out.println("*hsLastSize "+lastSize);				
	}
	
	/**
	 * Overwrites records 1 to 5 in the layout readSettings uses; setRecord needs those records to
	 * exist, so readSettings must have created them, otherwise the exception is caught and the
	 * store closed.
	 */
	public static void writeSettings  (GameScreen callerClass) {
		String storeName = new String("ABSET4");		
		try	{
		      openStore(new StringBuffer(storeName));

		      if(callerClass.unlocked[0]) 
		    	  recordStore.setRecord(1, boolBytes, 0, 1);
		      else recordStore.setRecord(1, boolBytes, 1, 1);

		      if(MidiPlayer.soundEnabled)
				  recordStore.setRecord(2, boolBytes, 0, 1);
		      else recordStore.setRecord(2, boolBytes, 1, 1);
		      
		      // Record 3 is always written with the false byte here.
		      recordStore.setRecord(3, boolBytes, 1, 1);
			
		      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		      DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
		      byte[] byteStorage = null;
		      outputStream.writeInt(callerClass.maxUnlocked);
			  for(int j=0; j<nameChars.length; j++) outputStream.writeChar(nameChars[j]);	
			  for(int i=0; i<entryCount; i++) outputStream.writeInt(scores[i]);
		      byteStorage = byteArrayOutputStream.toByteArray();
		      recordStore.setRecord(4, byteStorage, 0, byteStorage.length);
		      outputStream=null;
		      byteArrayOutputStream=null;
		      byteStorage = null;
				
		      ByteArrayOutputStream byteArrayInfo = new ByteArrayOutputStream();
		      DataOutputStream outputInfo = new DataOutputStream(byteArrayInfo);
		      byte[] infoStorage = null;
		      // An empty name is saved as one space, matching the default record.
		      if(lowerText.length() > 0) {
		    	  outputInfo.writeUTF(lowerText.toString());
		      }
		      else {
			      outputInfo.writeUTF(" ");
		      }
		      infoStorage = byteArrayInfo.toByteArray();
		      recordStore.setRecord(5, infoStorage, 0, infoStorage.length);
		      outputInfo=null;
		      byteArrayInfo=null;
		      infoStorage = null;
		 
		  closeStore();
	  } 
		
	  catch (IOException e) 	{
	  }
	  catch (Exception e) { try { closeStore(); } catch(RecordStoreException x) { } }	
	 }		
	
	/**
	 * Writes the GameScreen state in a fixed order into record 1 of store "ABGAME"; loadGame must
	 * read the same fields, types and order.
	 */
	public static void saveGame(GameScreen callerClass) {
		String recordName = new String("ABGAME");	
  
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
	    byte[] outBuff = null;
	    int i=0;
	    
	    try {
	    		outputStream.writeInt(GameScreen.stateTimer);
	    		// Fields written as bytes keep only their low 8 bits and come back signed, so 200
	    		// loads as -56; these values must stay within -128 to 127.
	    		outputStream.writeByte((byte)GameScreen.gameState);
	    		outputStream.writeInt(GameScreen.timeLeft);
	    		outputStream.writeByte((byte)GameScreen.levelNumber);
	    		outputStream.writeByte((byte)GameScreen.activePlayer);
	    		outputStream.writeBoolean(GameScreen.hasPowerupOne);
	    		outputStream.writeBoolean(GameScreen.hasPowerupTwo);
	    		outputStream.writeBoolean(GameScreen.absorbMode);
	    		outputStream.writeInt(GameScreen.freezeTimer);
	    		outputStream.writeInt(GameScreen.countdownDivider);
	    		outputStream.writeInt(GameScreen.pendingTileX);
	    		outputStream.writeInt(GameScreen.pendingTileY);
	    		outputStream.writeInt(GameScreen.stats.count);
	    		outputStream.writeInt(GameScreen.stats.total);

	    		// The tile count is not stored, so levelTiles must be the same length at load
	    		// time.
	    		for(i=0; i<GameScreen.levelTiles.length; i++) {
	    			outputStream.writeByte((byte)GameScreen.levelTiles[i]);
	    		}

	    		for(i=0; i<2; i++) {
	        		outputStream.writeByte((byte)GameScreen.players[i].state);
	        		outputStream.writeInt(GameScreen.players[i].lives);
	        		outputStream.writeInt(GameScreen.players[i].score);
	        		outputStream.writeInt(GameScreen.players[i].frame);
	        		outputStream.writeInt(GameScreen.players[i].worldY);
	        		outputStream.writeInt(GameScreen.players[i].pose);
	        		outputStream.writeInt(GameScreen.players[i].animTimer);
	        		outputStream.writeInt(GameScreen.players[i].worldX);
	        		outputStream.writeInt(GameScreen.players[i].velocityX);
	        		outputStream.writeInt(GameScreen.players[i].subState);
	        		outputStream.writeInt(GameScreen.players[i].drawOffset);
	        		outputStream.writeInt(GameScreen.players[i].fallAnim);
	        		outputStream.writeInt(GameScreen.players[i].hurt);
	        		outputStream.writeBoolean(GameScreen.players[i].climbing);
	        		outputStream.writeBoolean(GameScreen.players[i].wallHit);
	        		outputStream.writeBoolean(GameScreen.players[i].facingRight);
	        		outputStream.writeInt(GameScreen.players[i].boostTimer);
	        		outputStream.writeInt(GameScreen.players[i].lastX);
	        		outputStream.writeInt(GameScreen.players[i].riseTimer);
	        		outputStream.writeInt(GameScreen.players[i].dropDist);
	        		outputStream.writeInt(GameScreen.players[i].kills);
	        		outputStream.writeInt(GameScreen.players[i].hurtFlag);
	        		outputStream.writeInt(GameScreen.players[i].shieldTimer);
	        		outputStream.writeInt(GameScreen.players[i].maxX);
	        		outputStream.writeInt(GameScreen.players[i].maxY);
	    		}

	    		// The counts are fixed at 2 players, 40 balls and 5 particles, so each array
	    		// must hold at least that many entries.
	    		for(i=0; i<40; i++) {
	        		outputStream.writeInt(GameScreen.balls[i].active);
	        		outputStream.writeInt(GameScreen.balls[i].posX);
	        		outputStream.writeInt(GameScreen.balls[i].posY);
	        		outputStream.writeInt(GameScreen.balls[i].velX);
	        		outputStream.writeInt(GameScreen.balls[i].velY);
	        		outputStream.writeInt(GameScreen.balls[i].accel);
	        		outputStream.writeInt(GameScreen.balls[i].kind);
	        		outputStream.writeInt(GameScreen.balls[i].extra);
	        		outputStream.writeInt(GameScreen.balls[i].type);
	        		outputStream.writeInt(GameScreen.balls[i].screenX);
	        		outputStream.writeInt(GameScreen.balls[i].screenY);
	    		}
	  
	    		outputStream.writeInt(Ball.countType0);
	    		outputStream.writeInt(Ball.countType1);
	    		outputStream.writeInt(Ball.countType2);
	    		outputStream.writeInt(Ball.countType3);
	    			
	    		for(i=0; i<5; i++) {
	    			outputStream.writeInt(GameScreen.particles[i].status);
	    			outputStream.writeInt(GameScreen.particles[i].worldX);
	    			outputStream.writeInt(GameScreen.particles[i].worldY);
	    			outputStream.writeInt(GameScreen.particles[i].velocityFrac);
	    			outputStream.writeInt(GameScreen.particles[i].velocity);
	    			outputStream.writeInt(GameScreen.particles[i].accum);
	    			outputStream.writeInt(GameScreen.particles[i].kind);
	    		}
	  
	    		outBuff = byteArrayOutputStream.toByteArray();
	    		// The first save adds record 1 and later saves overwrite it.
	    		openStore(new StringBuffer(recordName));
	      	if(recordStore.getNumRecords() == 0) 
	      		recordStore.addRecord(outBuff, 0, outBuff.length); 
	      	else recordStore.setRecord(1, outBuff, 0, outBuff.length);
	    		// Closed before writeSettings, since openStore would otherwise keep "ABGAME" open
	    		// and write the settings into it.
	    		closeStore();
	    		outputStream.close();
	    		byteArrayOutputStream.close();
	      	
	    		writeSettings(callerClass);
	    }

	    catch (Exception e) {  }

	}
	
	/**
	 * Reads record 1 of "ABGAME" back field by field in exactly the order saveGame wrote it.
	 */
	public static void loadGame(GameScreen callerClass) {
		String recordName = new String("ABGAME");	
		byte[] loadBuff = null;
		ByteArrayInputStream byteArrayInputStream;
		DataInputStream inputStream;
		int i;
	    
		try {
	    		openStore(new StringBuffer(recordName));
	    		loadBuff = recordStore.getRecord(1);
	    		byteArrayInputStream = new ByteArrayInputStream(loadBuff);
	    		inputStream = new DataInputStream(byteArrayInputStream);

			GameScreen.stateTimer = inputStream.readInt();
			// readByte sign-extends, matching the byte truncation in saveGame.
			GameScreen.gameState = inputStream.readByte();
			GameScreen.timeLeft = inputStream.readInt();
			GameScreen.levelNumber = inputStream.readByte();
			GameScreen.activePlayer = inputStream.readByte();
			GameScreen.hasPowerupOne = inputStream.readBoolean();
			GameScreen.hasPowerupTwo = inputStream.readBoolean();
			GameScreen.absorbMode = inputStream.readBoolean();
			GameScreen.freezeTimer = inputStream.readInt();
			GameScreen.countdownDivider = inputStream.readInt();
			GameScreen.pendingTileX = inputStream.readInt();
			GameScreen.pendingTileY = inputStream.readInt();
			GameScreen.stats.count = inputStream.readInt();
			GameScreen.stats.total = inputStream.readInt();
			// These two are reset on every load and are not part of the saved data.
			callerClass.practiceMode = false;
			callerClass.hintIndex = 0;

        
			for (i = 0; i < GameScreen.levelTiles.length; i++) {
				GameScreen.levelTiles[i] = inputStream.readByte();
			}

			for(i=0; i<2; i++) {
				GameScreen.players[i].state = inputStream.readByte();
				GameScreen.players[i].lives = inputStream.readInt();
				GameScreen.players[i].score = inputStream.readInt();
				GameScreen.players[i].frame = inputStream.readInt();
				GameScreen.players[i].worldY = inputStream.readInt();
				GameScreen.players[i].pose = inputStream.readInt();
				GameScreen.players[i].animTimer = inputStream.readInt();
				GameScreen.players[i].worldX = inputStream.readInt();
				GameScreen.players[i].velocityX = inputStream.readInt();
				GameScreen.players[i].subState = inputStream.readInt();
				GameScreen.players[i].drawOffset = inputStream.readInt();
				GameScreen.players[i].fallAnim = inputStream.readInt();
				GameScreen.players[i].hurt = inputStream.readInt();
				GameScreen.players[i].climbing = inputStream.readBoolean();
				GameScreen.players[i].wallHit = inputStream.readBoolean();
				GameScreen.players[i].facingRight = inputStream.readBoolean();
				GameScreen.players[i].boostTimer = inputStream.readInt();
				GameScreen.players[i].lastX = inputStream.readInt();
				GameScreen.players[i].riseTimer = inputStream.readInt();
				GameScreen.players[i].dropDist = inputStream.readInt();
				GameScreen.players[i].kills = inputStream.readInt();
				GameScreen.players[i].hurtFlag = inputStream.readInt();
				GameScreen.players[i].shieldTimer = inputStream.readInt();
				GameScreen.players[i].maxX = inputStream.readInt();
				GameScreen.players[i].maxY = inputStream.readInt();
			}

			for(i=0; i<40; i++) {
				GameScreen.balls[i].setActive(inputStream.readInt());
				GameScreen.balls[i].posX = inputStream.readInt();
				GameScreen.balls[i].posY = inputStream.readInt();
				GameScreen.balls[i].velX = inputStream.readInt();
				GameScreen.balls[i].velY = inputStream.readInt();
				GameScreen.balls[i].accel = inputStream.readInt();
				GameScreen.balls[i].kind = inputStream.readInt();
				GameScreen.balls[i].extra = inputStream.readInt();
				GameScreen.balls[i].type = inputStream.readInt();
				GameScreen.balls[i].screenX = inputStream.readInt();
				GameScreen.balls[i].screenY = inputStream.readInt();
			}
        
				Ball.countType0 = inputStream.readInt();
				Ball.countType1 = inputStream.readInt();
				Ball.countType2 = inputStream.readInt();
				Ball.countType3 = inputStream.readInt();
			
				for(i=0; i<5; i++) {
					GameScreen.particles[i].setStatus(inputStream.readInt());
					GameScreen.particles[i].worldX = inputStream.readInt();
					GameScreen.particles[i].worldY = inputStream.readInt();
					GameScreen.particles[i].velocityFrac = inputStream.readInt();
					GameScreen.particles[i].velocity = inputStream.readInt();
					GameScreen.particles[i].accum = inputStream.readInt();
					GameScreen.particles[i].kind = inputStream.readInt();
				}

			closeStore();
			inputStream.close();
			byteArrayInputStream.close();
		    		
		 }
		 
		 catch (Exception e) { 
			 // With nothing saved, ABGAME is still open here; the next store must not write into it.
			 try { closeStore(); } catch(RecordStoreException x) { }
		 }
	}
	
	/**
	 * Sizes the table from the rows that fit between topScore and botScore: 10 or more rows give
	 * 10, 5 to 9 give 5, fewer stay as computed; for example (120-40)/14 = 5 gives 5 and 7 rows
	 * also give 5.
	 */
	public static void initScoreTable(int topScore, int botScore, int boxHeight) {
		// determine how many lines can fit onto the screen at once
		entryCount = (botScore - topScore) / boxHeight;
		/* if there is room for ten scores, show ten
	     * otherwise show five if there is room for five
	     */
		
		if(entryCount >= 10) entryCount = 10;
		else if(entryCount >= 5) entryCount = 5;
	    
	  nameChars = new char[nameLength * entryCount];
	  scores = new int[entryCount];
	}
	
	/**
	 * Draws a 96 pixel wide table centred on the canvas, with rank, name and score columns; rows
	 * are boxHeight+1 apart so a one pixel background line separates them.
	 */
	public static void drawScoreTable(Graphics gMain, int tableTop, int boxHeight) {
		int Ycoord = tableTop;
		int i = 0;
		int j = 0;
		// With a 176 pixel canvas the table starts at x 40.
		int areaX =  ( GameScreen.canvasWidth - 96) >> 1;
		int numberStart = areaX + 1;
		int nameStart = areaX + 18;
		int scoreStart = areaX + 59;
	    
		gMain.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);	  
		gMain.setColor(0x303060);
		gMain.fillRect(areaX, Ycoord, 96, (entryCount * (boxHeight+1)) + 1 );
		for(i=0 ; i<entryCount; i++) {
			// Odd rows get lighter cells behind each column, striping the table.
			if((i%2) != 0) {
				gMain.setColor(0x5050a0);
				gMain.fillRect(numberStart, Ycoord + (i * (boxHeight+1)) + 1, 16, boxHeight);
				gMain.fillRect(nameStart, Ycoord + (i * (boxHeight+1)) + 1, 40, boxHeight);
				gMain.fillRect(scoreStart, Ycoord + (i * (boxHeight+1)) + 1, 36, boxHeight);
			}
			gMain.setColor(0xe0e000);
			// The rank is centred in its 16 pixel cell; the name starts two pixels inside its 40
			// pixel cell.
			gMain.drawString(Integer.toString(i+1), numberStart + 8, Ycoord + (i * (boxHeight+1)) + 1, Graphics.TOP|Graphics.HCENTER);
			StringBuffer outputString = new StringBuffer();
			for(j=0; j < nameLength; j++) 
				outputString.append(nameChars[(i*nameLength)+j]); 
			gMain.drawString(outputString.toString(), numberStart + 19, Ycoord + (i * (boxHeight+1)) + 1, Graphics.TOP|Graphics.LEFT);
			outputString = null;
			outputString = new StringBuffer();
			outputString.append(scores[i]);
			gMain.drawString(outputString.toString(), numberStart + 78, Ycoord + (i * (boxHeight+1)) + 1, Graphics.TOP|Graphics.HCENTER);
			outputString = null;
		}
	    
	}
	
	/**
	 * Applies GameScreen.lastKey to inputBuffer once per frame using multi-tap entry, then draws
	 * the input bar with the text ending at a blinking cursor.
	 */
	public static void drawNameInput(Graphics gMain, int inputY, int boxHeight) {
		gMain.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);	  
 
		int showLower = 0;
		int centerX = GameScreen.canvasWidth >> 1;
		int centerY = GameScreen.canvasHeight >> 1;
		int adjStart = 0;

		adjStart = (GameScreen.font.stringWidth(" ")) + 2;
		showLower = 0;
        int i = centerY - (boxHeight>>1);

        // repeated presses of a digit key cycle through the letters on that key
        if(GameScreen.lastKey >= '0' && GameScreen.lastKey <= '9') {
          // A repeat of the same digit while cycleTimer is still positive advances to the next
          // letter; the timer is tested and then decremented. Pressing '2' three times quickly
          // gives 'A', then 'B', then 'C'.
          if(GameScreen.lastKey == GameScreen.cycleKey && GameScreen.cycleTimer-- > 0) GameScreen.cycleIndex++;
          else {
            // A different digit commits the current letter by adding a new placeholder; cycleKey 0
            // means no letter is pending, so the first press overwrites the placeholder from
            // prepareInput.
            if(GameScreen.cycleKey != 0) inputBuffer.append(" ");
            GameScreen.cycleIndex = 0;
          }
          GameScreen.cycleKey = GameScreen.lastKey;
          GameScreen.cycleTimer = 15;
          // Cycling wraps past the key's last character, so a fifth quick press of '2' returns to
          // 'A'.
          if(keypadLetters[GameScreen.lastKey - 48].length() <= GameScreen.cycleIndex) GameScreen.cycleIndex = 0;
          char tempLast = keypadLetters[GameScreen.lastKey - 48].charAt(GameScreen.cycleIndex);
          // The current letter always replaces the last character, so inputBuffer must hold at
          // least one character.
          inputBuffer.setCharAt(inputBuffer.length()-1, tempLast);
          
        } else if  ((GameScreen.lastKey != 0) && (GameScreen.inputMask & GameScreen.KEY_LEFT) != 0 && inputBuffer.length() > 0) {
              // Delete the character at the end of the string
              inputBuffer.deleteCharAt(inputBuffer.length() - 1);
              
            // The character before the removed one becomes the new placeholder: "AB " becomes "A
            // ".
            if(inputBuffer.length() == 0) // If there are no characters left...
              inputBuffer.append(" ");   //append a blank
            else 
              inputBuffer.setCharAt(inputBuffer.length()-1, ' ');
          GameScreen.cycleKey = 0;
          GameScreen.cycleIndex = 0;
        } else if(GameScreen.cycleKey != 0 && GameScreen.cycleTimer-- <= 0) {
            inputBuffer.append(" ");
            GameScreen.cycleKey = 0;
            GameScreen.cycleIndex = 0;
        }
        // The key is consumed so it acts only once.
        GameScreen.lastKey = 0;

        // The cursor moves right by half the text width, leaving out the last character, and the
        // text is drawn right-aligned just left of it; a trailing placeholder is not drawn, and
        // the cursor is kept a space's width inside the right edge.
        int stringCut = 0;
        if(inputBuffer.length() > 0) {
          if(inputBuffer.charAt(inputBuffer.length()-1) == ' ' && inputBuffer.length() > 1) {
              centerX += GameScreen.font.stringWidth(inputBuffer.toString().substring(0,inputBuffer.length()-2))>>1;
              stringCut = inputBuffer.length()-1;
          } else {
            centerX += GameScreen.font.stringWidth(inputBuffer.toString().substring(0,inputBuffer.length()-1))>>1;
            stringCut = inputBuffer.length();
          }
          if(centerX + adjStart >= GameScreen.canvasWidth) centerX = (GameScreen.canvasWidth-1) - adjStart;
        }
        
        gMain.setColor(0x0000f0);
        gMain.fillRect(0, i, GameScreen.canvasWidth, boxHeight+4);
        
        // The cursor shows for 8 of every 16 frames of stateTimer.
        if((GameScreen.stateTimer & 15) < 8) {
          gMain.setColor(0x000000);
          gMain.drawLine(centerX,i, centerX, i+boxHeight+2);
          gMain.setColor(0xf0f0f0);
          gMain.drawLine(centerX-1,i-1, centerX-1, i+boxHeight+1);
        }

        
        	gMain.setColor(0xf0f0f0);
        	gMain.drawString(inputBuffer.toString().substring(0,stringCut), centerX-2, 2+i, Graphics.TOP|Graphics.RIGHT);
	}
	
/**
 * Inserts into the descending table by walking up from the bottom while the new score is higher,
 * moving each beaten entry down one row; the bottom entry is dropped. Example:
 * 5000,4000,3000,2000,1000 with 3500 shifts 2000 and 3000 down and stops at 4000, giving
 * 5000,4000,3500,3000,2000. Ties leave the older entry above. The name comes from inputBuffer, cut
 * or space-padded to nameLength.
 */
public static void insertScore(int incomingScore, boolean copyInput) {
	int i = 0;
	
    // from the end of the list to the middle
    for(i = entryCount-1; i >= 0 && incomingScore > scores[i]; i--) {
      if(i < entryCount-1) {
          scores[i+1] = scores[i]; //shift current score down
        for(int j=0; j<nameLength; j++)
          nameChars[((i+1) * nameLength) + j] = nameChars[(i * nameLength) + j];
        // A score that beats every entry is written at the top inside the loop; i then ends at -1,
        // so the block below is skipped.
        if(i == 0) {
          scores[i] = incomingScore;
          for(int j=0; j< nameLength; j++) //insert in highest spot
           if(inputBuffer.length() > j) nameChars[j] = inputBuffer.toString().charAt(j);
           else nameChars[j] = ' ';       
        }
      }
    }
    // When the loop stops at once on the last row, i is entryCount-1 and nothing is written, so a
    // score that does not beat the bottom entry is not added.
    if(i >= 0 && i < entryCount-1) {//current score fits at this location
      scores[i+1] = incomingScore;
      for(int j=0; j< nameLength; j++)
       if(inputBuffer.length() > j) nameChars[((i+1) * nameLength) + j] = inputBuffer.toString().charAt(j);
       else nameChars[((i+1) * nameLength) + j] = ' ';       
    }
    // When asked, the entered name is kept in lowerText for the next entry.
    if(copyInput == true) {
        if(lowerText.length() > 0) {
      	  lowerText.delete(0, lowerText.length());
        }
      	lowerText.append(inputBuffer.toString());
    }

}

public static boolean isHighScore(int testScore) {
	// Only a score strictly above the last row counts; entryCount must be at least 1.
	if(testScore > scores[entryCount-1]) return true;
	return false;
}

/**
 * Hands the name and score to the submitter; on any exception the score is inserted locally at
 * once, otherwise handleServerReply inserts it later.
 */
public static void sendScore(int testScore) {
	StringBuffer outputString = new StringBuffer("");
    outputString.append(testScore);
    
    try
    {  	  
      hsClient.buildScoreRequest(inputBuffer.toString(), testScore, outputString.toString());
      hsClient.stop();
    }
    catch(Exception e)
    {
      insertScore(testScore, true);
      System.out.println("hsSend Exception: " + e.getMessage());
    }        
}

/**
 * Seeds inputBuffer from lowerText with its leading spaces removed, so the last name can be
 * edited; an empty result becomes one space, the placeholder drawNameInput overwrites, and the
 * multi-tap state is reset.
 */
public static void prepareInput() {
	int i = 0;
    if(lowerText.length() > 0) {
        for (i = 0; lowerText.length() > 0 && lowerText.charAt(0) == ' '; i++) {
          lowerText.deleteCharAt(0);
        }
  
        if(lowerText.length() <= 0) lowerText.append(" ");
      
      if(inputBuffer.length() > 0) {
	      inputBuffer.delete(0, inputBuffer.length());
      }
      inputBuffer.append(lowerText.toString());
    } else if(inputBuffer.length() <= 0) inputBuffer.append(" ");
    
    GameScreen.lastKey = 0;
    GameScreen.cycleIndex = 0;
    GameScreen.cycleKey = 0;
}

/**
 * Polled after sendScore; returns false until the submitter finishes, then inserts the score and
 * returns true.
 */
public static boolean handleServerReply(int testScore) {
    if(hsClient.finished) {  
        // When responseText is not the literal "" object, the typed name is saved to lowerText and
        // a non-empty reply replaces inputBuffer, so the table shows the reply text as the name;
        // otherwise the typed name is used and kept.
        if(hsClient.responseText != "") {
          if(lowerText.length() > 0) {
        	  lowerText.delete(0, lowerText.length());
            }
          	lowerText.append(inputBuffer.toString());
                  
          if(hsClient.responseText.length() > 0) {
        	  if(inputBuffer.length() > 0) {
        		  inputBuffer.delete(0, inputBuffer.length());
        	  }
	        inputBuffer.append(hsClient.responseText);
          }
          insertScore(testScore, false);
        }
        else insertScore(testScore, true);
        return true; 
    }
    else return false;
    
} 
}
