/*
 * Runs a sliding-tile puzzle game: it asks for the player's name, then the grid size, then cuts a
 * stored picture into gridSize by gridSize slices, one ImageButton each, whose id is its 1-based
 * place in the solved order. The buttons list of rows is the board model. randomizeGrid shuffles
 * it, taps in slideHandler swap a tile with the neighbouring invisible blank, drawGrid rebuilds
 * the table from the model, and getBoardStatus tests for the solved order. The calls must run in
 * the order yourName, selectLevel, createGrid, randomizeGrid, drawGrid, because gridSize and
 * s_width have to be set before any grid work. A win compares the elapsed time with a stored best
 * time and then closes the activity.
 */
package com.example.tilitoli;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("NewApi")
public class LevelActivity extends Activity  
{
    private static final String TAG = null;

	TableLayout layout;                                                                //táblázat
	/**
	 * Set only in selectLevel, to 3, 4 or 5; createGrid divides by it, so it must be set before
	 * any grid code runs.
	 */
	int gridSize;                                                                      //méret
 	/**
 	 * Used for both the width and the height of every cell, so tiles come out square whatever the
 	 * screen height.
 	 */
 	int s_width;                                                                       //szélesség
	int s_height;                                                                      //magasság
	TableRow.LayoutParams params = new TableRow.LayoutParams(100, 100);                //gomb paraméterei
    int buttonIdmatrix[][];                                                            //gombazonosítok mátrixa
	/**
	 * Board model: the outer index is the row and the inner index the column. createGrid fills it,
	 * randomizeGrid regroups it, and slideHandler swaps entries inside it.
	 */
	ArrayList<ArrayList<ImageButton>> buttons = new ArrayList<ArrayList<ImageButton>>();//gomb
	/**
	 * Milliseconds at which the shuffled board was first shown; the win time is measured from
	 * here.
	 */
	long startTime;
    /**
     * Holds one slice per tile; 25 is enough for the largest 5x5 grid offered.
     */
    public Bitmap[] bmp=new Bitmap[25];                                                //Bitmap kép
    Drawable d;
	

    
    /**szöveges változóak*/
    protected static final String PREFS_NAME = "MyPrefsFile";
    String PLAYER_DETAILS = "PlayerDetails";
    String PLAYER_NAME = "PlayerName";
    /**
     * HIGHSCORE holds the display text of the best game, and HIGHSCOREMILLI holds its time in
     * milliseconds, stored as a string.
     */
    String HIGHSCORE = "HighScore";
    String HIGHSCOREMILLI = "HighScoreMilli";

	
/*********************************************************************************/
/*konstruktor, képernyő szélesség, magasság lekérése                             */
/*********************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level);
		
		// The dialog returns at once and the game goes on only from its Ok handler, so the screen
		// size below is read before any grid is built.
		yourName();	// játékos neve
		
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Fills size with the display width and height in pixels.
		display.getSize(size);
		s_width = size.x;
		Log.v(TAG,"screenwidth="+s_width);
		s_height = size.y;
		Log.v(TAG,"screenheight="+s_height);
	}
	
/*********************************************************************************/
/*Menu létrehozása                                                               */
/*********************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_level, menu);
		return true;
	}
/*********************************************************************************/
/*Menüpontok elkészítése                                                         */
/*********************************************************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) 
		{
	        case R.id.about:
	        	showAboutDialog();
	            res = true;
	            break;
	        default:
	            res = false;
	            
	 	    }
	        
	        // Only the about item is handled here; returning false for other items leaves them to
	        // default handling.
	        return res;
	}

/*********************************************************************************/
/*névjegy menü                                                                      */
/*********************************************************************************/

		private void showAboutDialog() 
		{			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Készítették: Kovács Anna és Nagy Gábor\nSzékelyudvarhely\nSapientia Egyetem, Marosvásárhely, 2012.")
				   .setCancelable(false)
		           .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		           {
		               public void onClick(DialogInterface dialog, int id) 
		               {
		            	   // With setCancelable(false), the back key can't close this dialog, so
		            	   // Ok is the only way out.
		            	   dialog.cancel();
		               }
		           });
			AlertDialog alert = builder.create();
			alert.show();
		}		
/*********************************************************************************/
/*Játék méretének megválasztása                                                  */
/*********************************************************************************/

public void selectLevel()
{
	final CharSequence[] levelek = {"3x3", "4x4", "5x5"};
	
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle("Valaszd ki a meretet!");
	builder.setItems(levelek, new DialogInterface.OnClickListener() 
	{
	    public void onClick(DialogInterface dialog, int item) 
	    {
	    	// The list index maps to the size, e.g. "4x4" at index 1 gives gridSize 4.
	    	gridSize=item+3;
			 Log.v(TAG,"size="+gridSize);
			 createGrid();
			 randomizeGrid();
			 // The timer starts after shuffling and just before the first draw, so setup time
			 // isn't counted.
			 startTime = System.currentTimeMillis();	
			 drawGrid();
	    }
	});
	AlertDialog alert = builder.create();
	alert.show();
}


/*********************************************************************************/
/*képméret igazítása                                                             */
/*********************************************************************************/
public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) 
{
	
			int width = bm.getWidth();
	  		int height = bm.getHeight();
	  		// Width and height are scaled separately, so a non-square slice is stretched to the
	  		// exact target; e.g. a 200x150 slice going to 360x360 gets scaleWidth 1.8 and
	  		// scaleHeight 2.4. Note that the height comes before the width in the parameter list.
	  		float scaleWidth = ((float) newWidth) / width;
	  		float scaleHeight = ((float) newHeight) / height;
	  		
	  		Matrix matrix = new Matrix();
	  		matrix.postScale(scaleWidth, scaleHeight);
	  		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	  	
		     return resizedBitmap;
}
/*********************************************************************************/ 
/*Játéktábla kialakítása                                                         */
  /*********************************************************************************/ 
 public void createGrid()
{
     layout = (TableLayout) findViewById(R.id.slider_layout);
	 
	
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    this.layout.setLayoutParams(lp);


		 layout.setStretchAllColumns(true);
		 TableLayout.LayoutParams rowLp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,1f);
		 // Square cells one grid-column wide, e.g. a 1080-pixel screen with gridSize 4 gives
		 // 270x270.
		 TableRow.LayoutParams cellLp = new TableRow.LayoutParams(s_width/gridSize, s_width/gridSize);
		 
		 // Decoded before the switch so bm still holds a picture when the stored index matches no
		 // case.
		 Bitmap bm=BitmapFactory.decodeResource(getResources(), R.drawable.pic_1);
		 
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Picture index chosen elsewhere under "mypic", 0 when none is stored; 0 and 1 both load
		// pic_1.
		int picNumber=settings.getInt("mypic", 0);
		switch (picNumber){
		case 0: bm=BitmapFactory.decodeResource(getResources(), R.drawable.pic_1);break;
		case 1: bm=BitmapFactory.decodeResource(getResources(), R.drawable.pic_1);break;
		case 2: bm=BitmapFactory.decodeResource(getResources(), R.drawable.pic_2);break;
		case 3: bm=BitmapFactory.decodeResource(getResources(), R.drawable.pic_3);break;
		case 4: bm=BitmapFactory.decodeResource(getResources(), R.drawable.pic_4);break;
		case 5: bm=BitmapFactory.decodeResource(getResources(), R.drawable.pic_5);break;
		case 6: bm=BitmapFactory.decodeResource(getResources(), R.drawable.pic_6);break;
		default:break;
		}
		
		
	    int k=0;
	    int width=bm.getWidth();
		int height=bm.getHeight();

		 for(int i=0;i<gridSize;i++){
			 for(int j=0;j<gridSize;j++){
				
				 // Slice for row i, column j, taken row-major, so bmp[k] is tile k+1 in solved
				 // order. For a 600x450 image with gridSize 3, row 1 and column 2 give x=400,
				 // y=150 and a 200x150 slice. Multiplying before dividing keeps the offsets from
				 // rounding down early.
				 bmp[k]=Bitmap.createBitmap(bm, width*j/gridSize, height*i/gridSize, width/gridSize, height/gridSize);

			 Log.v(TAG,"bmp=["+i+"][" +j+"]"+bmp[k]);
			 Log.v(TAG,"bmp="+bmp[k].getHeight()+"  "+bmp[k].getWidth());
			 k=k+1;

			 }	
				 
			 }
	    

		 // x walks bmp in the same row-major order as k, so the button with id gridSize*i+j+1
		 // shows slice bmp[gridSize*i+j].
		 int x=0;
			for (int i = 0; i < gridSize; i++) {
				
				ArrayList<ImageButton> tempButtons = new ArrayList<ImageButton>();
				TableRow row = new TableRow(this);
				row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				for (int j = 0; j < gridSize; j++) 
				{
					ImageButton newButton = new ImageButton(this);
					// Ids run from 1 to gridSize squared and double as the solved position; the
					// largest id, bottom right, is the blank tile.
					newButton.setId(gridSize * i + j + 1);
					newButton.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
					// Every tile shares slideHandler, which finds the tapped tile by searching the
					// model.
					newButton.setOnClickListener(slideHandler);
				
		    		Log.v(TAG,"bmpwidth="+bmp[x].getWidth());
					 Bitmap rbmp=getResizedBitmap(bmp[x], s_width/gridSize, s_width/gridSize);
				
					    newButton.setImageBitmap(rbmp);
					x=x+1;
					tempButtons.add(newButton);
					row.addView(newButton, cellLp); 
				}
				buttons.add(tempButtons);
				layout.addView(row, rowLp);
			}
}
	
/*********************************************************************************/
/*Keverés                                                                        */	
/*********************************************************************************/
	 
public void randomizeGrid()
{
	// Flattens all buttons, shuffles them, and regroups them into rows of gridSize, then shuffles
	// the row order; an unsolvable result gets two tiles swapped.
	ArrayList<ImageButton> templist = new ArrayList<ImageButton>();
	for(int i=0; i<buttons.size();i++)
		templist.addAll(buttons.get(i));
	// All buttons are shuffled as one flat list; the loop below cuts it back into rows.
	Collections.shuffle(templist);
	buttons.clear();
	
	ArrayList<ImageButton> segmentlist = new ArrayList<ImageButton>();
	for(int i = 0; i < templist.size(); i++)
	{
		segmentlist.add(templist.get(i));
		// The list holds exactly gridSize squared buttons, so every button ends up in a full row
		// and segmentlist is empty after the loop.
		if(segmentlist.size() == gridSize)
		{
			ArrayList<ImageButton> t = new ArrayList<ImageButton>();
			t.addAll(segmentlist);
			segmentlist.clear();
			buttons.add(t);
		}
	}
	Collections.shuffle(buttons);
	// A board can be solved when the parity of its permutation equals the parity of the blank's
	// distance from the bottom right corner; else swapping the first two tiles of row 0 (row 1
	// when the blank is one of them) makes it solvable.
	int parity = 0, blank = 0;
	// a walks the board row-major; parity counts the pairs in which a higher id comes before a
	// lower one, the blank included.
	for(int a = 0; a < gridSize*gridSize; a++)
	{
		int id = buttons.get(a/gridSize).get(a%gridSize).getId();
		if(id == gridSize*gridSize) blank = a;
		for(int b = a + 1; b < gridSize*gridSize; b++)
			if(id > buttons.get(b/gridSize).get(b%gridSize).getId()) parity++;
	}
	// 2*gridSize-2 minus the blank's row and column is its distance from the bottom right corner.
	// For example, with gridSize 3 and the blank at a=4 (row 1, column 1) the distance is 2; with
	// parity 5 the sum is 7, which is odd, so two tiles are swapped. Swapping two non-blank tiles
	// in one row changes the inversion count by an odd number and flips the result. blank < 2
	// means the blank sits in row 0 at column 0 or 1.
	if((parity + 2*gridSize - 2 - blank/gridSize - blank%gridSize) % 2 == 1)
		Collections.swap(buttons.get(blank < 2 ? 1 : 0), 0, 1);
}

/*********************************************************************************/	
/*nevem kérése                                                                         */	
/*********************************************************************************/
	public void yourName()
	{
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add meg a neved!");

		// Set an EditText view to get user input 
		 final EditText input = new EditText(this);
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			// The last name entered, or "anonymus" on first run, is prefilled so the player can
			// just press Ok.
			String name=settings.getString("mystring", "anonymus");
		input.setText(name);
		builder.setView(input);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("mystring", input.getText().toString());

		// Commit the edits!
		editor.commit();
			// The level choice, and so the board, appears only after this button is pressed.
			selectLevel();
		  }
		});
	

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
		
	/**
	 * For each tap, the handler finds the tile's row and column, checks the left, right, upper and
	 * lower neighbours in that order for the invisible blank, swaps at most once in the model,
	 * tests for a win and then redraws.
	 */
	View.OnClickListener slideHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    if(v.getId() == gridSize*gridSize) return;	            // ha üres akkor vissza tér
		    int i=0, j=0;                                    // sorok, oszlopok
		   boolean  ok = true;
		    // Once the tile is found, both counters still step one past it before the loops exit,
		    // e.g. a match at (1,2) leaves i=2 and j=3; the decrement below restores them.
		    for(i=0; i<gridSize && ok; i++)
			for(j=0; j<gridSize && ok; j++)
			    if(buttons.get(i).get(j) == v)//ha gomb megegyezik a megadottal
			    {
			    	ok =false;
			    }
		    i--; j--;
		    // ok is reused as a "nothing moved yet" flag, so only the first neighbour that is
		    // blank gets swapped.
		    ok = true;
		    // The blank is recognised by visibility, which drawGrid sets, so drawGrid must have
		    // run before the first tap. The j>=1 check keeps the left neighbour in range.
		    if(i<gridSize && i>=0 && j<gridSize && j>=1 && buttons.get(i).get(j-1).getVisibility()==View.INVISIBLE && ok){//bal oldalon lev mezó
		    	buttons.get(i).set(j, buttons.get(i).get(j-1)); 
		    
		    	buttons.get(i).set(j-1, (ImageButton)v);
		    	ok=false;
		    }if(i<gridSize && i>=0 && j<gridSize-1 && j>=0 && buttons.get(i).get(j+1).getVisibility()==View.INVISIBLE && ok)//jobb oldalon lev mezó
		    {
		    	buttons.get(i).set(j, buttons.get(i).get(j+1)); 
			    	buttons.get(i).set(j+1, (ImageButton)v);
			    	ok=false;
			    }if(i<gridSize && i>=1 && j<gridSize && j>=0 && buttons.get(i-1).get(j).getVisibility()==View.INVISIBLE && ok)//Fent lev mezó
			    {
			    	// The blank takes the tapped tile's place and the tapped tile moves up into
			    	// the blank's old place.
			    	buttons.get(i).set(j, buttons.get(i-1).get(j)); 
				    	buttons.get(i-1).set(j, (ImageButton)v);
				    	ok=false;
				    }if(i<gridSize-1 && i>=0 && j<gridSize && j>=0 && buttons.get(i+1).get(j).getVisibility()==View.INVISIBLE && ok)//Lent lev mezó
				    {
				    	// Lower neighbour is checked last, so no flag reset is needed after this
				    	// swap.
				    	buttons.get(i).set(j, buttons.get(i+1).get(j)); 
					    	buttons.get(i+1).set(j, (ImageButton)v);
					   
				    }
		    // Checked on every tap, including taps that moved nothing, after the model swap and
		    // before the redraw.
		    if(getBoardStatus() == 1) 
		    {  		
		    	long gameTimeInMili = System.currentTimeMillis()- startTime;	    			
		        // The cast happens before the division. For example, 125400 ms gives 125 seconds,
		        // which becomes 2 minutes and 5 seconds, shown as "2:5" without padding.
		        int seconds = (int) gameTimeInMili / 1000;
		    	int minutes = seconds/ 60;
		        seconds = seconds % 60;
		    	
		    	  SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0); 
		    		String name=settings.getString("mystring", "anonymus"); 
		    	// The best score lives in a separate preferences file from the player name.
		    	SharedPreferences score = getBaseContext().getSharedPreferences(PLAYER_DETAILS, 0); 	
				// The time is stored as a string and parsed back. With no record yet, the first
				// win always makes one; later wins replace it only when this game's time is lower
				// than the stored time.
				long tmpHighScoreMilli = Long.parseLong(score.getString(HIGHSCOREMILLI, ""+Long.MAX_VALUE));
				if(gameTimeInMili < tmpHighScoreMilli) //ha kisebb
				{
					SharedPreferences.Editor scoreEdit = score.edit(); 
					// Stored text looks like "name ... 2:5".
					scoreEdit.putString(HIGHSCORE, name + " ... " + minutes + ":" + seconds);
					scoreEdit.putString(HIGHSCOREMILLI, ""+gameTimeInMili);
					scoreEdit.commit();  
				}
		    	  AlertDialog alertDialog = new AlertDialog.Builder(LevelActivity.this).create();
		    	  alertDialog.setTitle("Sikerult!");
		    	  alertDialog.setMessage(name+ " teljesitette "+minutes + ":" + seconds + " alatt!");
		    	  alertDialog.setButton("OK",new DialogInterface.OnClickListener() 
		    	  {
		    	      public void onClick(DialogInterface dialog, int which) 
		    	      {
		    	    	  // Closing the dialog also closes the activity, ending the game.
		    	    	  finish();
		    	      }
		    	  }); 
		    	  alertDialog.show();
		    	  
		    }
		    
		    // The board is redrawn after every tap, even once the win dialog is showing.
		    drawGrid();
		}
	};
	
/*********************************************************************************/
/*Rács ujra rajzolása (felépítése)(model)                                        */
/*********************************************************************************/
		    public void drawGrid(){
		       

		        // Every row is rebuilt from the model, so the table always matches the order in
		        // buttons.
		        layout.removeAllViews();
		        
			for (int i = 0; i < gridSize; i++) 
			{
				
				TableRow row = new TableRow(this);
				row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				row.removeAllViews();
				for (int j = 0; j < gridSize; j++) 
				{
					((TableRow) buttons.get(i).get(j).getParent()).removeView(buttons.get(i).get(j));
					// Only the blank is hidden; slideHandler finds the empty cell by this
					// visibility.
					if(buttons.get(i).get(j).getId() == gridSize*gridSize)
						buttons.get(i).get(j).setVisibility(View.INVISIBLE);
						row.addView(buttons.get(i).get(j));
				}
				layout.addView(row,  new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));	}
		    }
		    
/*********************************************************************************/
/* ellendőrzi a tábla állapotát (model)                                           */
/*********************************************************************************/

		    public int getBoardStatus() {
	    	 // Returns 1 only when every cell holds the id equal to its row-major position plus
	    	 // one, e.g. cell (2,1) of a 3x3 board must hold id 8. It returns 0 at the first
	    	 // mismatch.
	    	 for(int i=0; i<gridSize; i++)
	 		    {
	 			for(int j=0; j<gridSize; j++) 
	    		    if(buttons.get(i).get(j).getId() != gridSize*(i) + j + 1)
	    		    	 return 0;
	 			
	 		    }
		    return 1;
	    }
			
	
}
