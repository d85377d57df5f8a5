import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas runs its own loop thread for screen changes, dialog drawing, truck simulation, the
 * month rollover and mission checks, with throttled repaints.
 */
public class GameCanvas extends Canvas implements Runnable{
	private static byte gameFlags = 0;
	private static TruckTycoon mainML = null;
	public static Thread gameThread = null;
	private static Font font = null;
	private static Random random = null;
	private static Image backImage = null;
	private static Graphics backGraphics = null;
	public static StringBuffer[] menuItems = null;
	private static Image tilesImage = null;
	private static Image spritesImage = null;
	private static Image arrowImage = null;
	private static Image iconImage = null;
	public static byte[][] tileTypes;
	public static byte[][] tileLayers;
	private static boolean[][] townLinks = (boolean[][]) null;
	private static byte townCount;
	public static Town[] towns;
	private static Truck[] trucks;
	private static boolean started = false;
	public static boolean quitRequested = false;
	private static int imageAnchor = 20;
	private static int heldKey = 0;
	private static int actionHeld = 0;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	public static byte screenState = 0;
	private static byte nextScreen = 0;
	private static byte phase = 0;
	private static byte selectedIndex = 0;
	private static byte dialogRows = 4;
	public static long currentTime = 0L;
	private static long frameStartTime = 0L;
	private static long frameStart = 0L;
	private static long pauseTime = 0L;
	private static long lastRepaint = 0L;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static byte missionIndex = 0;
	public static int viewX = 0;
	private static int viewY = 0;
	public static int tickCount = 0;
	private static boolean menuVisible = false;
	private static int cursorX = 0;
	private static int scrollOffset = 0;
	private static int cursorY = 0;
	private static int loanAmount = 0;
	private static int gridOffsetX = 0;
	private static int statusX = 0;
	private static int statusY = 0;
	private static byte mode = 0;
	private static StringBuffer[] texts = null;
	private static StringBuffer[] helpDetails = null;
	public static boolean settingEnabled = false;
	private static boolean gamePaused = false;
	private static int listTop = 0;
	private static int listSize = 0;
	private static boolean dragging = false;
	private static byte gameSpeed = 10;
	private static byte truckCount = 0;
	private static byte selectedTruck = 0;
	private static int[] incomes = new int[50];
	private static int[] expenseHistory = new int[50];
	public static long money = 500L;
	private static long lastIncomeTime = 0L;
	private static byte historyIndex = 0;
	private static byte monthLimit = 0;
	private static int actionCount = 0;
	private static short completedMissions = 0;
	private static long lastMonthTime = 0L;
	private static int[] highScores = {10001, 8840, 5600, 3680, 2200};
	private static boolean gameFinished = false;
	private static String recordName = null;
	private static boolean dialogOpen = false;
	private static StringBuffer[] labels = null;
	private static boolean firstRun = true;
	private static int difficultyLevel = 3;
	private static long startTime = 0L;
	
	public void run(){
		
		while(quitRequested == false){
			//記錄現在的時間
			currentTime = System.currentTimeMillis();
			
			// Every break update skips the shared dialog frame drawn after the switch. Cases
			// ending in a plain break (18, 23) fall through to it.
			update: {
				if(nextScreen != 0){
					changeScreen();
					System.gc();
				}
				else if(screenState != 7){
					
					// For timed screens, phase holds the screen to go to once pauseTime ms have
					// passed since frameStart. Any key cuts the wait short and jumps to screen 3
					// instead.
					if(pauseTime > 0 && phase != 0){
						// Wait till timeout
						if((currentTime - frameStart) > pauseTime){
							// Clearing phase stops the timeout from firing again.
							nextScreen = phase;
							phase = 0;

							// started survives only moves to screens 1 and 2.
							if(nextScreen != 1 && nextScreen != 2){
								started = false;
							}
							repaint();
							serviceRepaints();
							// continue restarts the loop at once, skipping the throttled repaint
							// and the sleep below.
							continue;
						}
						else if(heldKey != 0 || actionHeld != 0){
							// Got input - skip current screen
							nextScreen = 3;
							phase = 0;
							started = false;
							repaint();
							serviceRepaints();
							continue;
						}
					}
					
					// dragging false means the current screen has not been drawn to the back
					// buffer yet. Setting it true draws the static dialog once; the truck event
					// and the game end set it back to false.
					if(dragging == false){
						dragging = true;
						drawMap(backGraphics);

						// Never changed here, so case 22 is drawn centred.
						int ss = 0;// y offset to start drawing boxes at
						switch(screenState){
							
							case 15:{
								// Mode 0 restarts the arrow scroll.
								if(mode == 0){
									gridOffsetX = 0;
									loanAmount = 0;
								}
								selectedIndex = mode;
							    String str = helpDetails[mode].toString();
							    int strLength = str.length();							    
							    int strArrSize = 1;
							    // Help text is cut into 4-character lines. Length 10 gives 3 lines
							    // of 4, 4 and 2 characters, and text of 4 or fewer characters
							    // stays one line.
							    if(strLength > 4){//若超過空間，則切成多個字串
							    	if(strLength % 4 == 0){
							    		strArrSize = strLength / 4;
							    	}
							    	else{
							    		strArrSize = (strLength / 4) + 1;
							    	}
							    }
							    
							    StringBuffer[] strArr = new StringBuffer[strArrSize];
							    
							    for(int i = 0;i < strArrSize;i++){
							    	if(i == strArrSize - 1){
							    		strArr[i] = new StringBuffer(str.substring(i*4, strLength));
							    	}
							    	else{
							    		strArr[i] = new StringBuffer(str.substring(i*4, (i+1)*4));
							    	}
							    }
							    
							    menuItems = strArr;
							    strArr = null;
							    str = null;
							    
							    int confirmWidth = 114;
							    int confirmHeight = 98;
							    int confirmX = (screenWidth - confirmWidth) / 2;
							    int confirmY = (screenHeight - confirmHeight) / 2;
							    
							    backGraphics.setClip(confirmX, confirmY - 6, confirmWidth, confirmHeight+12);						
								drawButton(backGraphics, confirmX, confirmY - 6, confirmWidth, confirmHeight+12, 0);
								backGraphics.setColor(0,0,0);
								backGraphics.fillRect(confirmX + 40, confirmY + 23, 69, 53);
								backGraphics.setColor(255,255,255);
								backGraphics.drawRect(confirmX + 40, confirmY + 23, 69, 53);
								backGraphics.drawLine(confirmX + 0, confirmY + 20, confirmX + confirmWidth, confirmY + 20);
								drawButton(backGraphics, confirmX + 22, confirmY - 3, 87, 21, 2);
								drawButton(backGraphics, confirmX + 4, (confirmY + confirmHeight) - 19, confirmWidth - 8, 21, 1);
									
								drawTile(backGraphics,mode,((screenWidth - confirmWidth) / 2) + 2,((screenHeight - confirmHeight) / 2) + 2);
									
								int arrowWidth = (screenWidth - font.stringWidth(labels[0].toString())) - 23;
							    // The arrow strip width is rounded down to a multiple of 16 and
							    // the leftover is centred. arrowWidth 100 gives a 96 px strip
							    // starting at 2 + 6 = 8.
							    int arrowX = ((arrowWidth - (arrowWidth/16*16)) / 2) + 6;
							    
							    backGraphics.setClip(arrowX , (screenHeight - 32) + 10, (arrowWidth/16*16), 16);
							    backGraphics.drawImage(
								    		arrowImage, 
								    		arrowX + loanAmount,
								    		(screenHeight - 32) + 10,
								    		imageAnchor); 
								    		
							    		// Extra arrow copies sit 128 px apart and are drawn only
							    		// when they land near the strip.
							    		int leftX = loanAmount + 128;
							    		if(leftX > arrowX-128 && leftX < arrowX-2+arrowWidth){
								    		backGraphics.drawImage(
								    		arrowImage, 
								    		arrowX + leftX,
								    		(screenHeight - 48) + 10,
								    		imageAnchor);
								    	}
								    	int rightX = leftX + 128; 
								    	if(rightX > arrowX-128 && rightX < arrowX-2+arrowWidth){
								        	 backGraphics.drawImage(
								    		arrowImage, 
								    		arrowX + rightX,
								    		(screenHeight - 64) + 10,
								    		imageAnchor); 
								    	} 
							     	
							  break update;
							}
						    
							case 16:
							case 17:{
								selectedIndex = 0;
								// Screen 17 makes the frame 17 px taller to hold the bottom
								// button.
								int offSet = (screenState==17)? 17 : 0;
								
								int cellSize;
								// Cell size follows the width when the screen is narrower than its
								// height minus 16, otherwise the height. mapWidth and mapHeight
								// must be nonzero. On 176x208 with a 32x32 map this gives 176/32 =
								// 5.
								if(screenWidth < screenHeight-16){
									cellSize = screenWidth / mapWidth; 
								}
								else{
									cellSize = (screenHeight-16) / mapHeight;
								}
								
								
								// Centres the map inside a 3 px border; with the 5 px cells above,
								// (176 - 6 - 160)/2 = 5.
								int xOffset = (screenWidth - 6  - (mapWidth * cellSize)) / 2;
								int yOffset = (screenHeight - 6 - (mapHeight * cellSize)) / 2; 	
								
								drawButton(
										backGraphics, 
										xOffset - 4,
										yOffset - 25,
										(mapWidth*cellSize) + 12,
										(mapHeight*cellSize) + 32 + offSet,
										0);
								
								drawButton(
										backGraphics, 
										xOffset + 2,
										yOffset - 21,
										(mapWidth*cellSize),
										17,
										2);								
								
								if(screenState==17){								
									drawButton(
											backGraphics, 
											xOffset + 2,
											yOffset + 4 + (mapHeight*cellSize),
											(mapWidth*cellSize),
											17,
											1);
								}
								
								xOffset += 3;
								yOffset += 3;		
								
								backGraphics.setClip(xOffset, yOffset, (mapWidth*cellSize), (mapHeight*cellSize));
								
								byte tileNo=-1;
								for(int y = 0; y < mapHeight; y++){
									for(int x = 0; x < mapWidth; x++){	
										
										tileNo = tileTypes[y][x];
										
										// Colours each cell by tile number range; 20, 21, 39-52
										// and 57 upward draw black.
										if(tileNo == 1 || tileNo == 2){
											//草地
											backGraphics.setColor(0, 120, 0);
										}
										else if(tileNo > 2 && tileNo < 20){
											//水
											backGraphics.setColor(0, 0, 150);
										}
										else if(tileNo > 21 && tileNo < 29){
											//路
											backGraphics.setColor(200, 200, 200);	
										}
										else if(tileNo > 28 && tileNo < 33){
											//樹林
											backGraphics.setColor(0, 100, 0);	
										}
										else if(tileNo > 52 && tileNo < 57){
											//城鎮
											backGraphics.setColor(255, 0, 0);
										}
										else if(tileNo > 32 && tileNo < 35){
											backGraphics.setColor(20, 125, 200);	
										}
										else if(tileNo > 34 && tileNo < 37){
											//沙漠
											backGraphics.setColor(125, 125, 125);									
										}
										else if(tileNo > 36 && tileNo < 39){
											//山
											backGraphics.setColor(128, 64, 0);	
										}
										else{
											//黑色
											backGraphics.setColor(0, 0, 0);		
										}						
										
										backGraphics.fillRect(
										xOffset + (x * cellSize),
										yOffset + (y * cellSize), 
										cellSize, cellSize);
									}
								}	
								
								if(screenState == 17){
									int labelX = screenWidth - font.stringWidth(labels[0].toString()) - 6;
								}
								break update;
							}
								
							case 18:
								break;
								
							case 19:{
								selectedIndex = 0;
							
								int confirmY = (screenHeight - 180) / 2;
								int confirmX = (screenWidth - 124) / 2;
							    
								drawButton(backGraphics, confirmX, confirmY, 124, 176, 0);
								drawButton(backGraphics, confirmX + 8, confirmY + 5, 48, 17, 2);
								drawButton(backGraphics, confirmX + 8, confirmY + 27, 102, 120, 1);
								
								break update;
							}
							
							case 20:{
								selectedIndex = 0;
								int confirmY = (screenHeight - 180) / 2;
								int confirmX = (screenWidth - 118) / 2;
							  
								drawButton(backGraphics, confirmX, confirmY, 118, 59, 0);
								drawButton(backGraphics, confirmX, confirmY + 60, 118, 59, 0);
								drawButton(backGraphics, confirmX, confirmY + 120, 118, 59, 0);
								drawButton(backGraphics, confirmX + 42, confirmY + 5, 64, 17, 2);
								drawButton(backGraphics, confirmX + 42, confirmY + 65, 64, 17, 2);
								drawButton(backGraphics, confirmX + 42, confirmY + 125, 64, 17, 2);	
								drawButton(backGraphics, confirmX + 10, confirmY + 24, 96, 30, 1);						
								drawButton(backGraphics, confirmX + 10, confirmY + 84, 96, 30, 1);						
								drawButton(backGraphics, confirmX + 10, confirmY + 144, 96, 30, 1);	
								
								// Each 26x8 clip shows the part of arrowImage that starts 36 px
								// from its left and 32 px from its top.
								backGraphics.setClip(confirmX + 10, confirmY + 10, 26, 8);
								backGraphics.drawImage(
			    					arrowImage,
			    					confirmX - 26,
			    					(confirmY + 10) - 32,
			    					imageAnchor);
			    				
			    				backGraphics.setClip(confirmX + 10, confirmY + 70, 26, 8);
								backGraphics.drawImage(
			    					arrowImage,
			    					confirmX - 26,
			    					(confirmY + 70) - 32,
			    					imageAnchor);
								
								backGraphics.setClip(confirmX + 10, confirmY + 130, 26, 8);
								backGraphics.drawImage(
			    					arrowImage,
			    					confirmX - 26,
			    					(confirmY + 130) - 32,
			    					imageAnchor);
								
								scrollOffset = 0;
								cursorY = 0;
							
								break update;
							}
								
							case 21:{
								selectedIndex = 0;
								int confirmY = (screenHeight - 180) / 2;
								int confirmX = (screenWidth - 118) / 2;
							  
								drawButton(backGraphics, confirmX, confirmY, 118, 60, 0);
								drawButton(backGraphics, confirmX+8, confirmY+5, 48, 17, 2);
								drawButton(backGraphics, confirmX+8+56, confirmY+5, 48, 17, 2);
							
								drawButton(backGraphics, confirmX+8, confirmY+24, 48, 30, 1);
								drawButton(backGraphics, confirmX+8+56, confirmY+24, 48, 30, 1);
								
								confirmY += 60;
								drawButton(backGraphics, confirmX, confirmY, 118, 60, 0);
								drawButton(backGraphics, confirmX+8, confirmY+5, 48, 17, 2);
								drawButton(backGraphics, confirmX+8+56, confirmY+5, 48, 17, 2);
							
								drawButton(backGraphics, confirmX+8, confirmY+24, 48, 30, 1);
								drawButton(backGraphics, confirmX+8+56, confirmY+24, 48, 30, 1);	
								break update;
							}
							
							case 22:{
								selectedIndex = 0;
								int confirmY = ((screenHeight - 180) / 2) + ss;
								int confirmX = (screenWidth - 118) / 2;
							  
								drawButton(backGraphics, confirmX, confirmY, 118, 81, 0);
								drawButton(backGraphics, confirmX+8, confirmY+5, 48, 17, 2);
								drawButton(backGraphics, confirmX+8+56, confirmY+5, 48, 17, 2);
							
								drawButton(backGraphics, confirmX+8, confirmY+24, 48, 30, 1);
								drawButton(backGraphics, confirmX+8+56, confirmY+24, 48, 30, 1);
								
								drawButton(backGraphics, confirmX+8+26, confirmY+52+6, 78, 18, 1);							

								break update;
							}
								
							case 23:
								// Falls through to the shared dialog frame with five rows.
								dialogRows = 5;
								dialogOpen = true;
								loadLevel(28);
								break;
								
							case 24:{
								int difficultyWidth = 136;
								int difficultyHeight = 134;
								int difficultyX = (screenWidth - difficultyWidth) / 2;
							    int difficultyY = (screenHeight - difficultyHeight) / 2;
							    drawButton(backGraphics, difficultyX, difficultyY, difficultyWidth, difficultyHeight, 0);
								drawButton(
										backGraphics, 
										difficultyX + 4,
										difficultyY + 4,
										difficultyWidth - 8,
										20,
										2);			
								drawButton(
										backGraphics, 
										difficultyX + 4,
										difficultyY + 26,
										difficultyWidth - 8,
										(difficultyHeight - 27),
										1);
											
								// selectedIndex is not reset on this screen, so it picks which
								// page is drawn: 0 shows the counts, 1 shows the chart.
								switch(selectedIndex){
									case 0:
										loadLevel(24);
										// Relies on menuItems holding at least 52 entries after
										// loadLevel(24).
										menuItems[50].append(truckCount);		
										menuItems[51].append(actionCount);			
										dialogRows = 3;
										break;
									case 1:
										int chartHeight = 40;
										int axis = difficultyY + difficultyHeight - 10;
										
										backGraphics.setColor(255, 255, 255);
										
										backGraphics.drawLine(difficultyX + 8, difficultyY + difficultyHeight - 10, difficultyX + 8, difficultyY + difficultyHeight - 90);
										backGraphics.drawLine(difficultyX + 8, axis, difficultyX + 100, axis);
										backGraphics.drawLine(difficultyX + 8, axis - chartHeight, difficultyX + 100, axis - chartHeight);
										
										// Draws one segment per month from slot x-1 to slot x, 2
										// px apart, up to slot 49. Values are divided by 16, so
										// 320 plots 20 px above its axis. Expenses are drawn 40 px
										// higher than incomes.
										for(int x=1;x <= (historyIndex < 49? historyIndex : 49); x++){
											int drawX = difficultyX + 6 + (x * 2);
											backGraphics.setColor(0, 255, 0);
											backGraphics.drawLine(drawX, axis - (incomes[x-1]/16), drawX + 2, axis - (incomes[x]/16));
									 		backGraphics.setColor(255, 0, 0);
									 		backGraphics.drawLine(drawX, axis - chartHeight - (expenseHistory[x-1]/16), drawX + 2, axis - chartHeight - (expenseHistory[x]/16));	
									 	}
										break;
									default:
										break;
								}
			
								break update;
							}
								
							default:
								break update;
						}
						
						lastIncomeTime = 0;
						
						selectedIndex = 0;
						int confirmWidth = 134;
						// Each row adds 17 px, capped at 160. 4 rows give 93, 7 rows give 144, and
						// 9 rows would give 178, which is cut to 160.
						int confirmHeight = 25 + (dialogRows * 17);// base + 17 for each row
						if((confirmHeight) > 160){
							confirmHeight = 160;
						}
					    int confirmX = (screenWidth - confirmWidth) / 2;
					    int confirmY = (screenHeight - confirmHeight) / 2;

					    drawButton(backGraphics, confirmX, confirmY, confirmWidth, confirmHeight, 0);
					    drawButton(backGraphics, confirmX + 4, confirmY + 4, confirmWidth - 8, 20, 2);
					}
					else if((heldKey != 0 || actionHeld != 0) && (currentTime - frameStartTime) > 360){// Process input
						handleInput();
						
						frameStartTime=currentTime;
						
						if(dragging == false){
							// Backdating lastRepaint by 42 ms makes the 32 ms check at the bottom
							// of the loop pass on this same iteration, forcing an immediate
							// redraw.
							lastRepaint = (currentTime - 32L - 10L);
						}// Redraw dialog box
					}
				}
				else{
					if(dragging == true && (heldKey != 0 || actionHeld != 0) && (currentTime - frameStartTime) > 90){// Process input
						frameStartTime=currentTime;
						processInput();
					}
					
					// processInput above may have changed screenState, so it is checked again even
					// though this branch is only entered on screen 7.
					if(screenState == 7){
						dragging = true;
						Truck truck = null;
						if(gamePaused == false){
							// Update trucks
							if(truckCount > 0){
								for(int truckNo = 0; truckNo < truckCount; truckNo++){
									truck = trucks[truckNo];
									if(truck != null){
										// A truck steps once every 10*gameSpeed ms times
										// (stepDelay plus one for each filled cargo slot).
										// gameSpeed 10, stepDelay 3 and two cargos give 100*5 =
										// 500 ms.
										int delay = 10 * gameSpeed;
										int steps = truck.stepDelay + (truck.cargo1 > -1 ? 1 : 0);
										int extraStep = truck.cargo2 > -1 ? 1 : 0;
										if(System.currentTimeMillis() - truck.lastUpdate > delay * (steps + extraStep)){
											switch(truck.state){
												case 2:
													// Loading happens on the first step after arrival.
													// The break below keeps the truck from also moving
													// in that step.
													if(truck.loadPending){
														truck.loadPending = false;
														int cost = 0;
														// Changing truck type charges the listed price and
														// sets the new step delay. A type outside 0-3 costs
														// 0 and keeps the old delay.
														if(truck.newType != truck.type){
															truck.type = truck.newType;
															switch(truck.type){
																case 0:
																	cost = 1200;
																	truck.stepDelay = 3;
																	break;
																case 1:
																	cost = 1500;
																	truck.stepDelay = 7;
																	break;
																case 2:
																	cost = 1500;
																	truck.stepDelay = 3;
																	break;
																case 3:
																	cost = 2500;
																	truck.stepDelay = 1;
																	break;
																default:
																	break;
															}
															addExpense(statusX, statusY, cost);
														}
														// Each newly chosen cargo that differs from the old
														// one costs 500, so two changes cost 1000; clearing
														// a slot to -1 is free.
														int cargoChanges = 0;
														if(truck.newCargo1 != -1 && truck.newCargo1 != truck.cargo1){
															cargoChanges++;
														}
														if(truck.newCargo2 != -1 && truck.newCargo2 != truck.cargo2){
															cargoChanges++;
														}
														truck.cargo1 = truck.newCargo1;
														truck.cargo2 = truck.newCargo2;
														// Keeps a lone cargo in slot 1.
														if(truck.cargo1 == -1 && truck.cargo2 != -1){
															truck.cargo1 = truck.cargo2;
															truck.cargo2 = -1;
														}
														if(cargoChanges != 0){
															addExpense(statusX + 1, statusY, cargoChanges * 500);
														}
														byte townIndex = townAt(truck.row, truck.col);
														// take cargo from the town's stock
														switch(truck.cargo1){
															case 0:
																truck.load1 = (byte) (towns[townIndex].mailStock > 0 ? 1 : 0);
																towns[townIndex].mailStock -= truck.load1;
																break;
															case 1:
																truck.load1 = (byte) (towns[townIndex].foodStock > 5 ? (short) 6 : towns[townIndex].foodStock);
																towns[townIndex].foodStock -= truck.load1;
																break;
															case 2:
																truck.load1 = (byte) (towns[townIndex].machineStock > 0 ? 1 : 0);
																towns[townIndex].machineStock -= truck.load1;
																break;
															case 3:
																truck.load1 = (byte) (towns[townIndex].goodsStock > 9 ? (short) 10 : towns[townIndex].goodsStock);
																towns[townIndex].goodsStock -= truck.load1;
																break;
															case 4:
																truck.load1 = (byte) (towns[townIndex].materialStock > 11 ? (short) 12 : towns[townIndex].materialStock);
																towns[townIndex].materialStock -= truck.load1;
																break;
															default:
																if(truck.type == 0){
																	truck.load1 = (byte) (towns[townIndex].passengerStock > 9 ? (short) 10 : towns[townIndex].passengerStock);
																	towns[townIndex].passengerStock -= truck.load1;
																}
																break;
														}
														// The second slot never carries passengers.
														switch(truck.cargo2){
															case 0:
																truck.load2 = (byte) (towns[townIndex].mailStock > 0 ? 1 : 0);
																towns[townIndex].mailStock -= truck.load2;
																break;
															case 1:
																truck.load2 = (byte) (towns[townIndex].foodStock > 5 ? (short) 6 : towns[townIndex].foodStock);
																towns[townIndex].foodStock -= truck.load2;
																break;
															case 2:
																truck.load2 = (byte) (towns[townIndex].machineStock > 0 ? 1 : 0);
																towns[townIndex].machineStock -= truck.load2;
																break;
															case 3:
																truck.load2 = (byte) (towns[townIndex].goodsStock > 9 ? (short) 10 : towns[townIndex].goodsStock);
																towns[townIndex].goodsStock -= truck.load2;
																break;
															case 4:
																truck.load2 = (byte) (towns[townIndex].materialStock > 11 ? (short) 12 : towns[townIndex].materialStock);
																towns[townIndex].materialStock -= truck.load2;
																break;
															default:
																break;
														}
														break;
													}
													// random event while the truck sits exactly on a tile
													if(truck.pixelX % 16 == 0 && truck.pixelY % 16 == 0 && randomInt(100) < 3
															&& randomInt(truck.stepDelay * 20) == 0){
														truck.state = 4;
														screenState = 18;
														dragging = false;
														dialogRows = 4;
														loadLevel(2);
														menuItems[2].append(towns[truck.route[truck.routeIndex]].name);
														// phase is the screen the timed dialog moves to
														// afterwards.
														phase = 7;
														truck.state = 4;
														break;
													}
													truck.move();
													break;
												case 3:
													if(truck.arrived){
														truck.arrived = false;
														truck.loadPending = true;
														// Report lines 50-58 keep only their first character
														// before the new figures are appended.
														for(int line = 50; line < 59; line++){
															int length = labels[line].length();
															if(length > 1){
																labels[line].delete(1, length);
															}
														}
														int income = 0;
														labels[50] = null;
														labels[50] = new StringBuffer();
														labels[50].append(towns[townAt(truck.row, truck.col)].name);
														
														byte amount = unloadCargo(truckNo, 0);
														towns[townAt(truck.row, truck.col)].mailDelivered += amount;
														// Income per unit is mail 20, food 2, machines 10,
														// goods 1, materials 2 and passengers 1. The report
														// shows each value times 50, so 6 food (income 12)
														// shows as 600.
														int value = amount * 20;
														income += value;
														labels[51].append(value * 50);
														
														amount = unloadCargo(truckNo, 1);
														towns[townAt(truck.row, truck.col)].foodDelivered += amount;
														value = amount * 2;
														income += value;
														labels[52].append(value * 50);
														
														amount = unloadCargo(truckNo, 2);
														towns[townAt(truck.row, truck.col)].machinesDelivered += amount;
														value = amount * 10;
														income += value;
														labels[53].append(value * 50);
														
														amount = unloadCargo(truckNo, 3);
														income += amount;
														labels[54].append(amount * 50);
														
														amount = unloadCargo(truckNo, 4);
														towns[townAt(truck.row, truck.col)].materialsDelivered += amount;
														value = amount * 2;
														income += value;
														labels[55].append(value * 50);
														
														amount = unloadCargo(truckNo, 5);
														towns[townAt(truck.row, truck.col)].passengersDelivered += amount;
														income += amount;
														labels[56].append(amount * 50);
														
														int loads = 1;
														if(truck.cargo1 > -1){
															loads++;
														}
														if(truck.cargo2 > -1){
															loads++;
														}
														truck.load1 = 0;
														truck.load2 = 0;
														// loads counts 1 plus each filled slot. Distance 30
														// with two cargos gives 30*3/50 + 1 = 2, and every
														// trip costs at least 1.
														int tripCost = truck.distance * loads / 50 + 1;
														labels[57].append(tripCost * 50);
														int profit = income - tripCost;
														labels[58].append(profit * 50);
														money += (long) profit;
														// History has 50 slots; profit goes to slot
														// historyIndex+1, capped at 49.
														incomes[historyIndex < 49 ? historyIndex + 1 : 49] += profit;
														dialogRows = 7;
														lastIncomeTime = currentTime;
														break;
													}
													if(truck.route.length > 0){
														// Clamps the index if the route has become shorter
														// than the saved position.
														if(truck.routeIndex >= truck.route.length){
															truck.routeIndex = (byte) (truck.route.length - 1);
														}
														byte fromTown = truck.route[truck.routeIndex];
														byte toTown = fromTown;
														int skipped = 0;
														// advance to the next stop that is a different town
														for(; fromTown == toTown && skipped < truck.route.length - 1; toTown = truck.route[truck.routeIndex]){
															skipped++;
															truck.routeIndex++;
															if(truck.routeIndex == truck.route.length){
																truck.routeIndex = 0;
															}
														}
														// A route with only one distinct town leaves the
														// truck where it is, still in state 3.
														if(toTown == fromTown){
															break;
														}
														int fromRow = towns[fromTown].row;
														int fromCol = towns[fromTown].col;
														if(skipped < truck.route.length){
															truck.destRow = towns[toTown].row;
															truck.destCol = towns[toTown].col;
															truck.row = fromRow;
															truck.col = fromCol;
															// Pixel position is the tile index times 16.
															truck.pixelX = fromCol * 16;
															truck.pixelY = fromRow * 16;
															truck.destTown = toTown;
															truck.sourceTown = fromTown;
															truck.state = 2;
															// Trip distance is in tiles: row difference plus
															// column difference.
															truck.distance = Math.abs(towns[toTown].row - towns[fromTown].row)
																	+ Math.abs(towns[toTown].col - towns[fromTown].col);
															break;
														}
														truck.state = 1;
													}
													break;
												default:
													break;
											}
											// lastUpdate is reset only when a step has run.
											truck.lastUpdate = System.currentTimeMillis();
										}
									}
								}
							}
							
							// A month lasts gameSpeed*15000 ms, which is 150 s at gameSpeed 10.
							if(System.currentTimeMillis() - lastMonthTime > gameSpeed * 15000){
								for(int townNo = townCount - 1; townNo > -1; townNo--){
									towns[townNo].update();
								}
								historyIndex++;
								// Slot 49 is reused for every month after the 49th.
								incomes[historyIndex < 49 ? historyIndex : 49] = (int) money;
								lastMonthTime = System.currentTimeMillis();
							}
							
							// 0: running, 1: mission complete, 2: bankrupt, 3: out of time
							int result = 0;
							// Order matters: a met mission later overwrites this with 1, and
							// running out of months overwrites it with 3. So result 2 only stands
							// while time remains and the mission is unmet.
							if(money < -20L){
								result = 2;
							}
							// The mission can be met only while historyIndex is below monthLimit;
							// once it is reached, the result is out of time.
							if(historyIndex < monthLimit){
								switch(missionIndex){
									case 0:
										if(towns[0].machinesDelivered > 19 && towns[0].materialsDelivered > 19){
											result = 1;
										}
										break;
									case 1:
										if(towns[0].population >= 50000L && towns[0].materialsDelivered > 10 && towns[1].materialsDelivered > 10
												&& towns[2].materialsDelivered > 10 && towns[3].materialsDelivered > 10
												&& towns[4].materialsDelivered > 10){
											result = 1;
										}
										break;
									case 2:
										if(townLinks[0][1] && townLinks[0][1] && townLinks[0][2] && townLinks[0][3] && townLinks[1][2]
												&& townLinks[0][3] && townLinks[2][3] && towns[0].depots > 0 && towns[1].depots > 0
												&& towns[2].depots > 0 && towns[3].depots > 0){
											result = 1;
										}
										break;
									case 3:
										if(money > 1000L){
											result = 1;
										}
										break;
									case 4:
										if(truckCount > 24){
											result = 1;
										}
										break;
									case 5:
										if(actionCount > 100 && towns[0].machinesDelivered > 9 && towns[1].machinesDelivered > 9
												&& towns[0].foodDelivered > 9 && towns[1].foodDelivered > 9){
											result = 1;
										}
										break;
									case 6:
										if(towns[0].depots > 0 && towns[1].depots > 0 && towns[2].depots > 0 && towns[3].depots > 0 && towns[4].depots > 0
												&& towns[0].warehouses > 0 && towns[1].warehouses > 0 && towns[2].warehouses > 0
												&& towns[3].warehouses > 0 && towns[4].warehouses > 0
												&& towns[0].size > 4 && towns[1].size > 4 && towns[2].size > 4 && towns[3].size > 4 && towns[4].size > 4){
											result = 1;
										}
										break;
									case 7:
										// Because && binds tighter than ||, completion is blocked
										// whenever all four towns are at or below the threshold in
										// any one category. The mission needs some town above 49
										// food, some town above 9 machines and some town above 49
										// passengers.
										if(towns[0].foodDelivered <= 49 && towns[1].foodDelivered <= 49 && towns[2].foodDelivered <= 49 && towns[3].foodDelivered <= 49
												|| towns[0].machinesDelivered <= 9 && towns[1].machinesDelivered <= 9
												&& towns[2].machinesDelivered <= 9 && towns[3].machinesDelivered <= 9
												|| towns[0].passengersDelivered <= 49 && towns[1].passengersDelivered <= 49
												&& towns[2].passengersDelivered <= 49 && towns[3].passengersDelivered <= 49){
											break;
										}
										result = 1;
										break;
									default:
										break;
								}
							}
							else{
								result = 3;
							}
							if(result != 0){
								screenState = 18;
								dragging = false;
								dialogRows = 4;
								phase = 3;
								// The game is saved before the result dialog is set up.
								saveGame("TT_Da");
								gameFinished = true;
								dialogOpen = true;
								switch(result){
									case 1:
										dialogRows = 4;
										loadLevel(3);
										// Addition binds tighter than shift, so mission n sets bit
										// n+1; mission 0 sets value 2, mission 3 sets 16.
										completedMissions |= 1 << missionIndex + 1;
										phase = 11;
										break;
									case 2:
										dialogRows = 4;
										loadLevel(4);
										break;
									case 3:
										dialogRows = 5;
										loadLevel(5);
										break;
									default:
										break;
								}
							}
						}
						if(truck != null){
							truck = null;
						}
					}
					else{
						// Off the map screen, force a repaint on this iteration the same way.
						lastRepaint = (currentTime - 32L - 10L);
					}
				}
			}
			
			// Redraws at most about every 32 ms; the map is drawn to the back buffer only on
			// screen 7.
			if(currentTime - lastRepaint > 32L){
				if(screenState == 7){
					drawMap(backGraphics);
				}
				repaint();
				serviceRepaints();
				lastRepaint = currentTime;
			}
			// Sleeps about 16 ms per loop; an interrupt is ignored.
			Thread.yield();
			try{
				Thread.sleep(16L);
			}
			catch(Exception e){}
		}
		
		// Drops the large references before handing over to destroyApp.
		font = null;
		random = null;
		tileTypes = (byte[][]) null;
		tileLayers = (byte[][]) null;
		if(backImage != null){
			backImage = null;
		}
		if(backGraphics != null){
			backGraphics = null;
		}
		if(tilesImage != null){
			tilesImage = null;
		}
		if(spritesImage != null){
			spritesImage = null;
		}
		menuItems = null;
		mainML.destroyApp(true);
	}
}
