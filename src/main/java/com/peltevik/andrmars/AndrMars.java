/*
 * Runs a small rover simulation driven by a text macro of commands: go, rot, pick, barrier, rock,
 * do and enddo. arrancametext clears the offscreen field, resets the rover and loads the macro
 * lines through Fmacros. ejecuta turns the current line into a pending order in orden, valorden
 * and numorden. corre runs on every onDraw while esrun is true; it advances that order by one
 * frame and calls ejecuta for the next line once the order is done. Collisions are found by
 * reading ground colours from the offscreen bitmap, and command arguments are numeric expressions
 * evaluated by the recursive mpars parser.
 */
package com.peltevik.andrmars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AndrMars extends Activity{
	AndrMarsView myview;
	/**
	 * Appended to the title text drawn at start-up and to the about dialog title.
	 */
	String mversion="  Version 1.9";
	Paint paint;
    Paint psuelo;
	/**
	 * The wake lock keeps the screen bright; onResume acquires it and onPause releases it, so the
	 * two calls stay paired.
	 */
	private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * xmax and ymax are the field size in pixels; escalax and escalay scale sizes tuned for a 600
     * by 1100 field.
     */
    float xmax,  ymax,  escalax,  escalay;
    int screenDensity;
    /**
     * These rectangles are reused for every drawing call, so no new RectF is created per frame.
     */
    RectF rcurius,rbar, rcolli;
    float rpar;
    /**
     * dx is the side of one grid cell, a tenth of the field width; barrier and rock coordinates in
     * macros are counted in cells.
     */
    float dx;
    /**
     * inicia becomes 1 after the first run; a plain tap on the field starts the macro only while
     * it is still 0.
     */
    int inicia=0;
    /**
     * esrun keeps the frame loop in AndrMarsView.onDraw going; clearing it stops the animation
     * after the current frame.
     */
    boolean esrun=false;
    boolean espeque=false;
    Bitmap bcurius,bmbar,bmcolli;
    Bitmap bmrock;
    double radcurius;
    DrawOnTop mDraw;
    int numrocks=0;
    int numrockspick=0;
    RectF rrock;
    /**
     * The offscreen bitmap holds the ground colour, barriers, rocks and messages; mirachoques
     * reads its pixels, so anything drawn here in another colour acts as an obstacle.
     */
    Bitmap bmoff;
    Canvas mCanvasoff;
    /**
     * Centres of the placed rocks not yet picked, in pixels, up to numrocks.
     */
    double[] xrocks=new double[100];
    double[] yrocks=new double[100];
    Ccurius mcur;
    Fmacros fmac;
    /**
     * Index into fmac.mamacros of the line now being executed.
     */
    int indiceejecuta;
	public void onCreate(Bundle savestate){
        super.onCreate(savestate);
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		// If the screen is less than 1.6 times as tall as it is wide, the width is cut so the
		// field keeps that ratio; a 1200 by 1600 screen gives 1.33, so xmax becomes 1000.
		xmax= getResources().getDisplayMetrics().widthPixels;
		ymax= getResources().getDisplayMetrics().heightPixels;
		if(ymax/xmax<1.6f){
			xmax=ymax/1.6f;
		}
		escalax=(xmax/600);
		escalay=(ymax/1100);
		// With xmax 1000 a cell is 100 pixels, and the field is always ten cells wide.
		dx=(xmax/10);
		screenDensity= getResources().getDisplayMetrics().densityDpi;
		// Pixels divided by dpi gives inches; a 720 by 1280 screen at 320 dpi is 2.25 by 4 inches,
		// about 4.6 inches diagonally, so espeque becomes true.
		float xpdg =xmax/screenDensity;
		float ypdg =ymax/screenDensity;
		float pdgm = (float)Math.sqrt((xpdg*xpdg)+(ypdg*ypdg));
		if(pdgm<6.0f){
			espeque=true;
		}
		rcurius= new RectF();
		rbar=new RectF();
		rrock=new RectF();
		rcolli=new RectF();
		// The rover is drawn as a square two radii wide, one sixteenth of the field width.
		radcurius=xmax/32;		
		bcurius=myloadbm(R.raw.curius1);
		bmbar=myloadbm(R.raw.barr4);
		bmcolli=myloadbm(R.raw.colli1);
		bmrock=myloadbm(R.raw.rock);
		// Both the offscreen canvas and mcur must exist before AndrMarsView is built, because its
		// constructor draws the title onto mCanvasoff and reads mcur.colorsuelo.
		bmoff=Bitmap.createBitmap((int)xmax, (int)ymax,Bitmap.Config.ARGB_8888);
		mCanvasoff= new Canvas(bmoff);
		// Ccurius reads xmax, ymax and escalax in its constructor, so those must be set first.
		mcur= new Ccurius();
		fmac= new Fmacros(getApplicationContext());
		// mdo provides one slot per open do block, filled as a stack through inddosactivos.
		for(int im=0;im<10;im++){
			mdo[im]=new Cdo();
		}
		// AndrMarsView draws the field and rover; DrawOnTop is added above it for the grid, the
		// menu dots and the goal line, and bringToFront keeps it on top.
		myview= new AndrMarsView(this);
		setContentView(myview);
		mDraw=new DrawOnTop(this);
		addContentView(mDraw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mDraw.bringToFront();
	}
	public  class AndrMarsView extends View{
        public AndrMarsView(Context context) {
        	super(context);
			paint= new Paint();
			paint.setColor(Color.rgb(0x96, 0x82, 0xdc));
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
			// Text size follows the field width, so titles and messages keep their proportions on
			// any screen.
			paint.setTextSize(32.0f*escalax);
			psuelo= new Paint();
			// psuelo paints in the ground colour and is used to erase rocks after they are picked.
			psuelo.setColor(mcur.colorsuelo);
			String msgtit="AndrMars "+mversion;
			float numpixels=paint.measureText(msgtit);
			// Each text line is centred by subtracting its measured width from xmax and halving
			// the result.
			mCanvasoff.drawText(msgtit, (xmax-numpixels)/2.0f, ymax/3.0f,paint);
			String msgcr="(C) 20201 by Jan Petersen";
			numpixels=paint.measureText(msgcr);
			mCanvasoff.drawText(msgcr,(xmax-numpixels)/2.0f, ymax/2.0f,paint);			
        }

        @Override
        protected void onDraw(Canvas canvas) {
        	// The offscreen field is drawn first, then the rover over it, rotated about its own
        	// centre so the sprite faces along rot (degrees clockwise from straight up).
        	canvas.drawBitmap(bmoff,0,0,null);
        	rcurius.left=(float)(mcur.x-radcurius);
        	rcurius.right=(float)(mcur.x+radcurius);
        	rcurius.top=(float)(mcur.y-radcurius);
        	rcurius.bottom=(float)(mcur.y+radcurius);
        	canvas.rotate((float)mcur.rot ,(float)mcur.x ,(float)mcur.y );
        	canvas.drawBitmap(bcurius,null,rcurius,paint);
        	// While running, every frame advances the program one step and then invalidates
        	// itself, so the animation speed follows the redraw rate.
        	if(esrun){
        		corre();
        		invalidate();
        	}
        }

    }
/**
 * Decodes a raw resource into a Bitmap and always closes the stream; decodeStream returns null
 * when the data cannot be decoded.
 */
public Bitmap myloadbm(int id){
	InputStream mIs = getResources().openRawResource( id );            
    Bitmap bitmap = null;    
    try {            
        bitmap = BitmapFactory.decodeStream(mIs);            
    } finally {            
        try {                    
            mIs.close();            
            } catch(IOException e) {                    
        }            
    }    
    return bitmap;
}
@Override
public boolean onTouchEvent(MotionEvent evento){
	float tx= evento.getX();
	float ty= evento.getY();
	// Each touch is handled once, when the finger first goes down.
	if(evento.getAction()==MotionEvent.ACTION_DOWN){
		// The top-right square, one sixteenth of the field on each side, is the menu hot spot
		// marked by the dots from ponemenu.
		if(tx>(xmax-xmax/16.0f) && ty<(ymax/16.0f)){
			mymenustart();
			return true;
		}
		if(inicia==0){
			arrancametext();
		}
	}
	return true;
}
public void mymenustart(){
	// The item indexes in the switch must follow the order of R.array.dialog_mymenu.
	final CharSequence[] menuelegir= getResources().getTextArray(R.array.dialog_mymenu);
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setItems(menuelegir, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int item) {
	        switch(item){
	        case 0:
	        	mdialogmuestrasmacro();
	        	break;
	        case 1:
	        	dialogmacros();
	        	break;
	        case 2:
	        	mydialogguardarmacros();
	        	break;
	        case 3:
	        	mydialogabrirmacros();
	        	break;
	        case 4:
	        	dialoghelp();
	        	break;
	        case 5:
	        	about();
	        	break;
	        case 6:
	        	esrun=false;
	            finish();
	            break;	            
	        }
	    }
	});
	AlertDialog mid=builder.create();
	// The custom width, offset and transparency are copied onto the dialog's own attributes and
	// applied after show(); lp.x and lp.y shift the dialog towards the top right, and alpha 0.6
	// lets the field show through.
	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	lp.copyFrom(mid.getWindow().getAttributes());
	if(espeque){
		    lp.width=(int)(3.0f*xmax/4);
		    }
	else{
		 lp.width=(int)(xmax/2.0f);
	}
	lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	lp.x= (int)(xmax/2.0f);
	lp.y= -(int)(ymax/2.0f);
	lp.alpha=0.6f;
	mid.show();
	mid.getWindow().setAttributes(lp);	
}
public void about(){
	new AlertDialog.Builder(this)
	.setIcon(R.drawable.ic_launcher)
	.setTitle(getString(R.string.app_name)+" "+mversion)
	.setMessage("(C)2021 by Jan Petersen")
	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	})
	.show();
}
public void dialoghelp(){
	new AlertDialog.Builder(this)
	.setIcon(R.drawable.ic_launcher)
	.setTitle(getString(R.string.app_name))
	.setMessage(getString(R.string.msayuda))
	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	})
	.show();
}
public void mydialogguardarmacros(){
	// Saving needs macro text; when metext is null the menu item does nothing.
	if(fmac.metext!=null){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	alertDialog.setTitle(R.string.nombrefich);
    	final EditText input = new EditText(this);
    	alertDialog.setView(input);
    	alertDialog.setPositiveButton("OK",
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int whichButton) {
    			// The typed name gets ".txt" added, so "test" is stored as "test.txt".
    			String nfich=input.getText().toString()+".txt";
    			fmac.saveFile(getApplicationContext(), fmac.metext,nfich);								
    		}
    	});
    	alertDialog.setNegativeButton("Cancel",
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int whichButton) {
    		}
    	});
    	alertDialog.show();
	}
}
public void mydialogabrirmacros(){
	// listafiles fills fmac.fitem; when the list is empty no dialog is shown.
	fmac.listafiles(getApplicationContext());
	int numfich=fmac.fitem.size();
   	CharSequence[] items = new CharSequence[numfich];
   	if(numfich>0){
	for (int i=0; i<numfich;i++){
		items[i]=fmac.fitem.get(i);
	}
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(R.string.nombrefich);
	builder.setItems(items, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			// The chosen file's text replaces the current macro and opens the editor only when it
			// could be read.
			fmac.metext=Fmacros.readFile(getApplicationContext(),fmac.fitem.get(item));
			if( fmac.metext!=null){					
			dialogmacros();
		}
	}});
	builder.create().show();
   	}
}
public void mdialogmuestrasmacro(){
	// mmuestramacros keeps the last chosen example, so the list reopens with that entry checked.
	new AlertDialog.Builder(this).setSingleChoiceItems(R.array.dialog_muestrasmacros, mmuestramacros, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			mmuestramacros=item;
		}
	}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			switch(mmuestramacros){
			case 0:
				fmac.metext="//"+getString(R.string.maccomen)+"\ngo 100\nrot 90\ngo 60\nrot -90\ngo 200";
				break;
			case 1:
				fmac.metext="//"+getString(R.string.maccomen)+"\ngo 20\nrot 45\ngo 40\nrot -45\ngo 40\nrot -45\ngo 40\nrot 45\ngo 100\nrot 90\ngo 60\nrot -90\ngo 100";
				break;
			case 2:
				fmac.metext="//"+getString(R.string.maccomen)+"\ngo 60\nrot 20\ngo 60\nrot -10\ngo 60\nrot 10\ngo 60\nrot -10\ngo 60";
				break;
			case 3:
				// Rock 6,5 sits in the cell whose lower-left corner is six cells from the left and
				// five from the bottom; the turns and pick line the rover's arm up with its
				// centre.
				fmac.metext="//"+getString(R.string.maccomen)+"\nrock 6,5\ngo 60\nrot 90\ngo 60\nrot -90\ngo 70\nrot -90\ngo 30\nrot -90\ngo 35\npick\nrot -90\ngo 30\nrot -90\ngo 400";
				break;
			case 4:
				fmac.metext="barrier 4,8,3\ngo 200";
				break;
			case 5:
				fmac.metext="//"+getString(R.string.maccomen)+"\nbarrier 4,8,3\nbarrier 7,11,3\nbarrier 5,13,2\n"+
				"go 140\nrot 90\ngo 60\nrot -90\ngo 60\nrot -90\n"+
				"go 40\nrot 90\ngo 40\nrot 90\ngo 40\nrot -90\ngo 100";
				break;
			case 6:
				fmac.metext="//"+getString(R.string.maccomen)+"\nbarrier 4,8,6\nbarrier 0,11,7\nbarrier 3,13,7\n"+
				"barrier 0,6,6\nbarrier 4,4,6";
				break;
			case 7:
				fmac.metext="//"+getString(R.string.maccomen)+"\nbarrier 0,2,4.4\nbarrier 5.5,2,5\nbarrier 0,4,2.5\nbarrier 3.5,4,7\n"+
				"barrier 0,6,7.5\nbarrier 8.5,6,2\n"+
				"barrier 4,7,1\nbarrier 4,8,1\nbarrier 4,9,1\n"+
				"barrier 1,11,9\nbarrier 0,13,9\nrock 1,8\nrock 9,6";
				break;
			case 8:
				fmac.metext="//"+getString(R.string.maccomen)+"\nrock 5,7\nrock 6,10\nrock 7,14\n"+
				"go 50\nrot 90\ngo 10\nrot -90\n"+
				"go 50\npick \nrot 15\ngo 60\npick\nrot 75\ngo 25\nrot -90\ngo 80\npick\ngo 100";
				break;
			case 9:
				fmac.metext="//"+getString(R.string.maccomen)+"\nrock 5,4\nrock 6,5\nrock 7,6\n"+
				"go 45\nrot 45\npick\ngo 28\npick\ngo 28\npick\n"+
				"rot -41\ngo 300";
				break;
			case 10:
				fmac.metext="//"+getString(R.string.maccomen)+"\nbarrier 0,2,4.4\nbarrier 5.5,2,5\nbarrier 0,4,2.5\nbarrier 3.5,4,7\n"+
				"barrier 0,6,7.5\nbarrier 8.5,6,2\n"+
				"barrier 4,7,1\nbarrier 4,8,1\nbarrier 4,9,1\n"+
				"barrier 1,11,9\nbarrier 0,13,9\nrock 1,8\nrock 9,6\n"+
				"go 60\nrot -90\ngo 40\nrot 90\ngo 40\nrot 90\n"+
				"go 100\nrot -90\n"+
				"go 100\nrot -90\ngo 130\nrot -90\n"+
				"go 40\npick\nrot 90\n"+
				"go 20\nrot 90\ngo 80\nrot 90\ngo 180\nrot -90\n"+
				"go 40\nrot -90\ngo 40\nrot 90\ngo 100";
				break;
			case 11:
				// do 12 repeats the lines up to enddo twelve times, stepping the rover sideways
				// and picking at each step.
				fmac.metext="//Use do's for repeated actions:\n"+
				"barrier 0,4,10\ngo 60\npick\n"+
				"do 12\nrot 90\ngo 2\nrot -90\npick\nenddo\n"+
				"rot -90\ngo 18\nrot 90\ngo 10\npick\n"+
				"do 6\nrot 90\ngo 2\nrot -90\npick\nenddo\n"+
				"rot -90\ngo 6\nrot 90\ngo 100";
				break;
			case 12:
				fmac.metext="//"+getString(R.string.maccomen)+"\ngo 80\n"+
				"barrier 0,3,10\ngo 60\n"+
				"barrier 0,6,10\ngo 60\n"+
				"barrier 0,9,10\ngo 60\n"+
				"barrier 0,12,10\nrot 90\ngo 60\nrot -90\ngo 100";
				break;
			case 13:
				// Arguments are expressions, so "rot -90-45" turns by -135 degrees.
				fmac.metext="//"+getString(R.string.maccomen)+"\nrot 90\ngo 80\n"+
				"rot -90-45\ndo 4\ngo 226\nrot 90+45\ngo 160\n"+
				"rot 90\ngo 160\nrot 90+45\nenddo\n"+
				"rot 42\ngo 300";
				break;				
			}
			// Every example opens the editor, so it can be changed before it runs.
			dialogmacros();
		}
	}).setNegativeButton("Cancel",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
		}
	}).create().show();
}
public void dialogmacros(){
	AlertDialog.Builder mia = new AlertDialog.Builder(this);
	LayoutInflater infl = LayoutInflater.from(this);
	final View mview =infl.inflate(R.layout.dialogmacros, null);
	final EditText input = mview.findViewById(R.id.editTextmacros);
	if( fmac.metext==null ){
		input.setText("");
	}
		else{
		input.setText( fmac.metext);
	}
	mia.setIcon(R.drawable.ic_launcher).setView(mview).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK stores the edited text, clears the a and t expression variables
							// and starts the run at once.
							countmacros=0;
							fmac.metext=input.getText().toString();							
							fmac.guardamacros();
							apar=0;tpar=0;
							arrancametext();
						}
					});
	mia.show();	
}
int countmacros;
int max;
float xpar,ypar,apar,tpar;
public void arrancametext(){
	inicia=1;
	indiceejecuta=0;
	inddosactivos=0;
	numrocks=0;
	numrockspick=0;
	mcur.mreset();
	mCanvasoff.drawColor(mcur.colorsuelo);
	fmac.pasametextamamacros();
	esrun=true;	
	ejecuta(indiceejecuta);	
    myview.invalidate();
}
/**
 * One open do block: indice is the line of its do statement, numveces the requested count and
 * pasos the passes completed.
 */
class Cdo{
	int indice=0;
	int numveces=0;
	int pasos=0;
}
Cdo mdo[]=new Cdo[10];
int mmuestramacros=0;
/**
 * ejecuta only sets up the order for line ii; corre carries it out frame by frame. Running past
 * the last line stops the run.
 */
public void ejecuta(int ii){
	if(ii>=fmac.num_macros){
		indiceejecuta=0;
		esrun=false;		
		return;
	}
	// Ten spaces are added so the fixed-width prefix checks below stay in range on short lines,
	// and lowercasing makes commands case-insensitive.
	String lineamac=(fmac.mamacros.get(ii)+"          ").toLowerCase(Locale.getDefault());
	// Comment lines are skipped by reading the next line in their place; reaching the end stops
	// the run.
	while(lineamac.substring(0, 2).equals("//")){
		indiceejecuta++;
		if(indiceejecuta>=fmac.num_macros){
			indiceejecuta=0;
			esrun=false;
			return;
		}
		lineamac=(fmac.mamacros.get(indiceejecuta)+"          ").toLowerCase(Locale.getDefault());
	}
	// "go 100" leaves "100" and padding in pl, so valorden is 100 frames of v pixels each, which
	// is five cells.
	if(lineamac.substring(0, 2).equals("go")){							
		ipl=0;
		pl=lineamac.substring(3);					
		valorden=mpars();
		orden="go";
		numorden=0;
		return;
	}
	// valorden here is the turn in degrees, spread over 20 frames by corre.
	if(lineamac.substring(0, 3).equals("rot")){							
		ipl=0;
		pl=lineamac.substring(4);					
		valorden=mpars();
		orden="rot";
		numorden=0;
		return;
	}
	if(lineamac.substring(0, 4).equals("pick")){							
		ipl=0;
		pl=lineamac.substring(5);					
		orden="pick";
		numorden=0;
		return;
	}	
	// barrier x,y,w takes cells, with y counted up from the bottom; for "barrier 4,8,3", dx 100
	// and ymax 1600, the block spans x 400 to 700 and y 700 to 800. Widths below one cell are
	// raised to one.
	if(lineamac.substring(0, 7).equals("barrier")){							
		ipl=0;
		pl=lineamac.substring(8);					
		float xx=mpars()*dx;
		float yy=ymax-mpars()*dx;
		float areax=mpars();
		if(areax<1){areax=1;}
		float lx=dx*areax; 
		float ly=dx;
		rbar.left=xx;
		rbar.right=rbar.left+lx;
		rbar.top=yy-ly;
		rbar.bottom=yy;
		mCanvasoff.drawBitmap(bmbar, null,rbar, null );						
		orden="barrier";
		return;
	}
	// For "rock 6,5", dx 100 and ymax 1600, yy is 1100, the rock image fills 625 to 675 across and
	// 1125 to 1175 down, and its centre (650, 1150) is stored for pick.
	if(lineamac.substring(0, 4).equals("rock")){							
		ipl=0;
		pl=lineamac.substring(5);					
		float xx=mpars()*dx;
		float yy=ymax-mpars()*dx;
		rrock.left=xx+dx/4;
		rrock.right=rrock.left+dx/2;
		rrock.top=yy+dx/4;
		rrock.bottom=rrock.top+dx/2;
		mCanvasoff.drawBitmap(bmrock, null, rrock, null);
		xrocks[numrocks]=xx+dx/2;
		yrocks[numrocks]=yy+dx/2;
		numrocks++;
		orden="rock";
		return;
	}
	// do N pushes a slot holding N and this line's index.
	if(lineamac.substring(0, 2).equals("do")){							
		ipl=0;
		pl=lineamac.substring(3);					
		mdo[inddosactivos].numveces=(int)mpars();
		mdo[inddosactivos].pasos=0;
		mdo[inddosactivos].indice=indiceejecuta;
		orden="do";
		inddosactivos++;
		return;
	}
	// enddo counts a pass; while passes are fewer than N it jumps back to the do line, and corre's
	// ++indiceejecuta then restarts the body after it. With do 12 the body runs twelve times
	// before the slot is popped.
	if(lineamac.substring(0, 5).equals("enddo")){							
		ipl=0;
		pl=lineamac.substring(6);					
		if(inddosactivos<1){return;}
		mdo[inddosactivos-1].pasos++;
		if(mdo[inddosactivos-1].pasos<mdo[inddosactivos-1].numveces){
		indiceejecuta=mdo[inddosactivos-1].indice;}
		else{
			inddosactivos--;
		}
		orden="do";
		return;
	}
	// Any other command stops the run.
	esrun=false;	
}
int inddosactivos=0;
public void corre(){			
	// Velocity is recomputed first so a go after a rot moves along the new heading.
	mcur.calcu();
	// rot 90 adds 4.5 degrees per frame and moves to the next line after 20 frames.
	if(orden.equals("rot")){
		mcur.rot+=(valorden/20);
		numorden++;
		if(numorden>=20){			
			ejecuta(++indiceejecuta);
		}
		return;
	}
	// pick draws an arm in paintmenu along the heading, one escalax longer each frame; after 40
	// frames the tip, dx/4 plus 40 escalax ahead, is tested against every rock centre.
	if(orden.equals("pick")){
		mCanvasoff.drawLine((float)mcur.x,(float)mcur.y,(float)(mcur.x+(dx/4+escalax*numorden)*Math.sin(mcur.rot*mcur.torad)),
				(float)(mcur.y-(dx/4+escalax*numorden)*Math.cos(mcur.rot*mcur.torad)),mDraw.paintmenu);
		numorden++;		
		if(numorden>=40){
			double tx=mcur.x+(dx/4+escalax*numorden)*Math.sin(mcur.rot*mcur.torad);
			double ty=mcur.y-(dx/4+escalax*numorden)*Math.cos(mcur.rot*mcur.torad);
			for(int im=0;im<numrocks;im++){
			// Only the first rock within dx/4 of the tip is counted, covered with a
			// ground-coloured square and taken off the list, the last rock taking its place.
			if(Math.sqrt((tx-xrocks[im])*(tx-xrocks[im])+(ty-yrocks[im])*(ty-yrocks[im]))<dx/4){
				numrockspick++;
				rrock.left=(float)xrocks[im]-dx/4;
				rrock.right=rrock.left+dx/2;
				rrock.top=(float)yrocks[im]-dx/4;
				rrock.bottom=rrock.top+dx/2;				
				mCanvasoff.drawRect(rrock, psuelo);
				numrocks--;
				xrocks[im]=xrocks[numrocks];
				yrocks[im]=yrocks[numrocks];
				break;
			}
			}
			// The arm is painted over in ground colour; if it stayed, mirachoques would treat the
			// white line as an obstacle.
			mCanvasoff.drawLine((float)mcur.x,(float)mcur.y,(float)(mcur.x+(dx/4+escalax*39)*Math.sin(mcur.rot*mcur.torad)),
					(float)(mcur.y-(dx/4+escalax*39)*Math.cos(mcur.rot*mcur.torad)),mcur.paintsuelo);
			ejecuta(++indiceejecuta);
		}
		return;
	}
	// Each frame moves the rover by one v step, then checks for a collision before checking the
	// goal.
	if(orden.equals("go")){
		mcur.y+=mcur.vy;
		mcur.x+=mcur.vx;
		if(mcur.mirachoques()){
			esrun=false;
			mCanvasoff.drawText(getString(R.string.colis), xmax/32, ymax/28, paint);
			// The crash image is centred on the point that mirachoques found to be off the ground.
			rcolli.left=(float)(mcur.mxcolli-radcurius);
			rcolli.right=(float)(mcur.mxcolli+radcurius);
			rcolli.top=(float)(mcur.mycolli-radcurius);
			rcolli.bottom=(float)(mcur.mycolli+radcurius);
			mCanvasoff.drawBitmap(bmcolli,null,rcolli,null);
			return;
		}
		if(mcur.mirameta()){
			esrun=false;
			mCanvasoff.drawText(getString(R.string.bienhecho), xmax/32, ymax/28, paint);
			if(numrockspick>0){
				mCanvasoff.drawText(getString(R.string.numrocas)+" "+numrockspick, xmax/32, ymax/32+dx, paint);
			}
			return;
		}
		numorden++;
		// numorden counts frames, so a go ends once it reaches the requested number of steps.
		if(numorden>=valorden){
			ejecuta(++indiceejecuta);
		}
		return;
	}
	// barrier, rock and do were applied in ejecuta, so their frame only moves on to the next line.
	if(orden.equals("barrier")){
		ejecuta(++indiceejecuta);
		return;
	}
	if(orden.equals("rock")){
		ejecuta(++indiceejecuta);
		return;
	}
	if(orden.equals("do")){
		ejecuta(++indiceejecuta);
		return;
	}
	esrun=false;
}
/**
 * pl is the argument text of the current line and ipl the read position in it; ipl is shared by
 * all nested mpars calls.
 */
String pl;
String orden="";
int ipl;
double valorden;
int numorden;
// Evaluates the expression in pl starting at ipl; stops at ')' or ',' or the end of the text
public float mpars(){
	// The loop needs at least three characters left; the padding from ejecuta gives the
	// fixed-width lookaheads below room at the end.
	max=pl.length();
	float mv=0;
	float valor=0;
	// oper is applied when the next operand arrives, and valor is the value of the current term.
	char oper='+';
	// For + - & |, the value so far is saved and valor restarts, so * and / bind tighter: "2+3*4"
	// saves 2, builds 3*4=12 and ends as 14. After '-', oper subtracts the next operand from 0, so
	// "10-3" gives 10+(-3)=7.
	int valorguardado=0;
	char operguardado=0;
	float valorxguardado=0;
	while(ipl<max-2){
		while(ipl<max && pl.charAt(ipl)==' '){
			ipl++;
			}
		if(ipl>=max-1){
			break;
		}
		// Text with digits and dots is read as one number; text that cannot be parsed, such as
		// "1.2.3", counts as 0.
		if((pl.charAt(ipl)>='0' && pl.charAt(ipl)<='9') || pl.charAt(ipl)=='.'){
			int inip=ipl;
			while(ipl<max && ((pl.charAt(ipl)>='0' && pl.charAt(ipl)<='9') || pl.charAt(ipl)=='.')){
				ipl++;
			}
			String tpl=pl.substring(inip,ipl);
			mv=0.0f;
			try{
			mv=Float.parseFloat(tpl);
			}
			catch(NumberFormatException e){
			}				
			valor=mparsoper(mv,valor,oper);							
			while(ipl<max && pl.charAt(ipl)==' '){
				ipl++;
				}
			if(ipl>=max){
				break;
			}
			
			continue;
		}
		if(pl.substring(ipl,ipl+2).equals("pi")){
			ipl+=2;
			valor=mparsoper((float)Math.PI,valor,oper);			
			continue;	
		}
		// The one-letter variables x, y, a, t and r are checked after any function name that
		// starts with the same letter, such as asin or tan.
		if(pl.charAt(ipl)=='x'){
			ipl++;
			valor=mparsoper(xpar,valor,oper);			
			continue;	
		}
		if(pl.charAt(ipl)=='y'){
			ipl++;
			valor=mparsoper(ypar,valor,oper);			
			continue;	
		}
		// Each function call runs mpars recursively, which reads up to the matching ')' and
		// consumes it.
		if(pl.subSequence(ipl,ipl+4).equals("abs(")){
			ipl+=4;
			valor=mparsoper(Math.abs(mpars()),valor,oper);			
			continue;	
		}
		if(pl.subSequence(ipl,ipl+5).equals("asin(")){
			ipl+=5;
			valor=mparsoper((float)Math.asin(mpars()),valor,oper);			
			continue;	
		}
		if(pl.subSequence(ipl,ipl+5).equals("acos(")){
			ipl+=5;
			valor=mparsoper((float)Math.acos(mpars()),valor,oper);			
			continue;	
		}
		if(pl.subSequence(ipl,ipl+5).equals("atan(")){
			ipl+=5;
			valor=mparsoper((float)Math.atan(mpars()),valor,oper);			
			continue;	
		}
		if(pl.charAt(ipl)=='a'){
			ipl++;
			valor=mparsoper(apar,valor,oper);			
			continue;	
		}
		if(pl.subSequence(ipl,ipl+4).equals("tan(")){
			ipl+=4;
			valor=mparsoper((float)Math.tan(mpars()),valor,oper);			
			continue;	
		}
		if(pl.subSequence(ipl,ipl+5).equals("tanh(")){
			ipl+=5;
			valor=mparsoper((float)Math.tanh(mpars()),valor,oper);			
			continue;	
		}
		if(pl.charAt(ipl)=='t'){
			ipl++;
			valor=mparsoper(tpar,valor,oper);			
			continue;	
		}
		if(pl.charAt(ipl)=='+'){
			ipl++;
			if(valorguardado==1){
				valor=mparsoper(valorxguardado,valor,operguardado);
			}
			valorxguardado=valor;
			operguardado='+';
			valor=0.0f;
			valorguardado=1;
			oper='+';
			continue;
		}
		if(pl.charAt(ipl)=='-'){
			ipl++;
			if(valorguardado==1){
				valor=mparsoper(valorxguardado,valor,operguardado);
			}
			valorxguardado=valor;
			operguardado='+';
			valor=0.0f;
			valorguardado=1;
			oper='-';
			continue;
		}
		if(pl.charAt(ipl)=='*'){
			ipl++;
			oper='*';
			continue;
		}
		if(pl.charAt(ipl)=='/'){
			ipl++;
			oper='/';
			continue;
		}
		if(pl.charAt(ipl)=='('){
			ipl++;			
			valor=mparsoper(mpars(),valor,oper);
			continue;
		}
		// ')' or ',' ends the current expression after folding in the saved operand; callers read
		// comma-separated arguments by calling mpars again, so "4,8,3" gives 4, 8 and 3.
		if(pl.charAt(ipl)==')' || pl.charAt(ipl)==','){		
			ipl++;
			if(valorguardado==1){
				valor=mparsoper(valorxguardado,valor,operguardado);
			}
			return valor;
		}
		if(pl.subSequence(ipl,ipl+4).equals("sin(")){
			ipl+=4;
			valor=mparsoper((float)Math.sin(mpars()),valor,oper);
			continue;	
		}
		if(pl.subSequence(ipl,ipl+5).equals("sinh(")){
			ipl+=5;
			valor=mparsoper((float)Math.sinh(mpars()),valor,oper);
			continue;
		}
		if(pl.subSequence(ipl,ipl+4).equals("cos(")){
			ipl+=4;
			valor=mparsoper((float)Math.cos(mpars()),valor,oper);
			continue;		
		}
		if(pl.subSequence(ipl,ipl+5).equals("cosh(")){
			ipl+=5;
			valor=mparsoper((float)Math.cosh(mpars()),valor,oper);
			continue;	
		}
		if(pl.subSequence(ipl,ipl+4).equals("exp(")){
			ipl+=4;
			valor=mparsoper((float)Math.exp(mpars()),valor,oper);
			continue;	
		}
		if(pl.subSequence(ipl,ipl+4).equals("log(")){
			ipl+=4;
			valor=mparsoper((float)Math.log10(mpars()),valor,oper);
			continue;	
		}
		if(pl.subSequence(ipl,ipl+3).equals("ln(")){
			ipl+=3;
			valor=mparsoper((float)Math.log(mpars()),valor,oper);
			continue;	
		}
		if(pl.subSequence(ipl,ipl+5).equals("sqrt(")){
			ipl+=5;
			valor=mparsoper((float)Math.sqrt(mpars()),valor,oper);
			continue;	
		}
		// Skipping six characters takes in "rand()" with both parentheses; the value is in [0, 1).
		if(pl.subSequence(ipl,ipl+5).equals("rand(")){
			ipl+=6;
			valor=mparsoper((float)Math.random(),valor,oper);
			continue;	
		}
		if(pl.charAt(ipl)=='r'){
			ipl++;
			valor=mparsoper(rpar,valor,oper);
			continue;	
		}
		if(pl.subSequence(ipl,ipl+4).equals("pow(")){
			ipl+=4;
			// The first mpars stops at the comma and the second at ')'; Java evaluates arguments
			// left to right.
			valor=mparsoper((float)Math.pow(mpars(),mpars()),valor,oper);
			continue;	
		}
		// if(c,a,b) gives a when c is positive and b otherwise; both branches are always
		// evaluated.
		if(pl.subSequence(ipl,ipl+3).equals("if(")){
			ipl+=3;
			float vcond=mpars();
			float vif=mpars();
			float velse=mpars();
			if(vcond>0){
				valor=mparsoper(vif,valor,oper);	
			}
			else{
				valor=mparsoper(velse,valor,oper);	
			}
			continue;	
		}
		// Comparisons set oper so the next operand is compared with the value so far, giving 1 or
		// 0; a following '=' is skipped, so "<=" and ">=" compare like "<" and ">".
		if(pl.charAt(ipl)=='>' || pl.charAt(ipl)=='<' || pl.charAt(ipl)=='='){
			oper=pl.charAt(ipl);
			ipl++;
			if(pl.charAt(ipl)=='='){
				ipl++;
			}
			continue;
		}
		// & and | are saved like +, and mparsoper joins them: & gives 1 when the product is
		// positive, | when the sum is.
		if(pl.charAt(ipl)=='&' ){
			ipl++;
			if(valorguardado==1){
				valor=mparsoper(valorxguardado,valor,operguardado);
			}
			valorxguardado=valor;
			operguardado='&';
			valor=0.0f;
			valorguardado=1;
			oper='+';
			continue;
		}
		if(pl.charAt(ipl)=='|' ){
			ipl++;
			if(valorguardado==1){
				valor=mparsoper(valorxguardado,valor,operguardado);
			}
			valorxguardado=valor;
			operguardado='|';
			valor=0.0f;
			valorguardado=1;
			oper='+';
			continue;
		}
		// Any other printable character ends parsing with 0; a control character such as a tab is
		// skipped.
		if(ipl<max &&  pl.charAt(ipl)>=' ' ){														
			return 0.0f;
		}
		ipl++;
	}
	if(valorguardado==1){
		valor=mparsoper(valorxguardado,valor,operguardado);
	}
	return valor;
}
/**
 * Applies op with ob as the left operand; comparisons and logic give 1 or 0, an unknown op leaves
 * ob as it is, and float division by zero gives infinity or NaN without throwing.
 */
public float mparsoper(float v,float ob,char op){
	if(op=='+'){
		ob+=v;			
	}
	else if(op=='-'){
		ob-=v;
	}
	else if(op=='*'){
		ob*=v;
	}
	else if(op=='/'){
		ob=ob/v;
	}
	else if(op=='<'){
		if(ob<v){
			return 1.0f;
		}
		else{
			return 0.0f;
		}
	}
	else if(op=='>'){
		if(ob>v){
			return 1.0f;
		}
		else{
			return 0.0f;
		}
	}
	else if(op=='='){
		if(ob==v){
			return 1.0f;
		}
		else{
			return 0.0f;
		}
	}
	else if(op=='|'){
		if((ob+v)>0){
			ob=1;
		}
		else{
		ob=0;
		}
	}
	else if(op=='&'){
		if((ob*v)>0){
			ob=1;
		}
		else{
		ob=0;
		}
	}
	return ob;
}                                                                                      
@Override
protected void onResume(){
    super.onResume();
    mWakeLock.acquire();
}
@Override
protected void onPause(){
    super.onPause();
    // Stopping here means the run stays stopped after resume until a macro is started again.
    esrun=false;
    mWakeLock.release();
}
/**
 * Rover state: position in field pixels, heading rot in degrees clockwise from up, and speed v in
 * pixels per frame.
 */
class Ccurius{
	double x,y;
	double rot;
	double v;
    double torad;
    double vx,vy;
    int colorsuelo;
    int mxcolli,mycolli;
    Paint paintsuelo;
public Ccurius(){
    // v is a twentieth of dx, so go 20 moves exactly one cell on any screen.
    v=xmax/200.0;
    torad=(Math.PI/180.0);
        // mirachoques compares pixels with this exact value, so only this colour counts as free
        // ground.
        colorsuelo=Color.rgb(0xff, 0x64, 0x32);
	paintsuelo= new Paint();
	paintsuelo.setColor(colorsuelo);
	paintsuelo.setStyle(Paint.Style.FILL_AND_STROKE);
	paintsuelo.setStrokeWidth(8.0f*escalax);
	mreset();
}
public void mreset(){
	rot=0;
	x=xmax/2;
	// Starts at bottom centre facing up, two rover radii above the lower edge.
	y=ymax-xmax/16;		
	calcu();
}
public void calcu(){
	// rot 0 gives vx 0 and vy -v, upwards because screen y grows downward; rot 90 gives vx v, to
	// the right.
	vx=v*Math.sin(rot*torad);
	vy=(-v)*Math.cos(rot*torad);
}
public boolean mirameta(){													
	return x>dx*7 && x<dx*9 && y<(ymax-dx*15);
}
// Checks the ground colour at the front and both front corners of the rover
public boolean mirachoques(){
    // The front point is one radius ahead; the two corner points lie 1.4 radii out at 45 degrees
    // on either side of the heading.
    mxcolli=(int)(x+radcurius*Math.sin(rot*torad));
    mycolli=(int)(y-radcurius*Math.cos(rot*torad));
	int mx= (int)(x+(radcurius*1.4)*Math.sin((rot+45)*torad));
    int my=(int)(y-(radcurius*1.4)*Math.cos((rot+45)*torad));
    int mx2= (int)(x+(radcurius*1.4)*Math.sin((rot-45)*torad));
    int my2=(int)(y-(radcurius*1.4)*Math.cos((rot-45)*torad));
    int pix=0;
    int pix_drcha=0;
    int pix_izq=0;
    // getPixel throws for points off the bitmap; the catch sets the front and rot-45 samples to 0,
    // which never equals the opaque ground colour, so leaving the field counts as a collision.
    try	{
    	pix=bmoff.getPixel(mxcolli,mycolli);
    	pix_izq=bmoff.getPixel(mx2, my2);
        pix_drcha=bmoff.getPixel(mx, my);
    }
    catch(IllegalArgumentException e){
    	pix=0;
    	pix_izq=0;
    }
    // The front is checked first, then the rot-45 (left) corner, then the rot+45 (right) corner;
    // mxcolli and mycolli are moved to the corner that hit so the crash image is drawn there.
    if(pix!=colorsuelo){
        return true;
    }
    if(pix_izq!=colorsuelo){
        mxcolli=mx2;
        mycolli=my2;
        return true;
    }
    if(pix_drcha!=colorsuelo){
        mxcolli=mx;
        mycolli=my;
        return true;
    }    
    return false;
}
}
	/**
	 * The overlay is kept out of the offscreen bitmap, so its grid lines never count as obstacles.
	 */
	class DrawOnTop extends View {
       
        /**
         * paintmenu is also used by corre to draw the pick arm.
         */
        Paint paint,paintmenu;

        public DrawOnTop(Context context) {
            super(context);         
			paintmenu= new Paint();
			paintmenu.setColor(Color.rgb(250, 250, 250));
			paintmenu.setStyle(Paint.Style.FILL_AND_STROKE);
			paintmenu.setStrokeWidth(8.0f*escalax);
			paint= new Paint();
			paint.setColor(Color.rgb(80, 80, 80));
        }

        @Override
        protected void onDraw(Canvas canvas) {
        	pintacampo(canvas);
        	ponemenu(canvas);        	
        	// The goal line spans columns 7 to 9 at fifteen cells up, the same bounds mirameta
        	// tests.
        	canvas.drawLine(dx*7, ymax-dx*15, dx*9, ymax-dx*15, paintmenu);
        }
        /**
         * Three dots mark the top-right menu hot spot checked in onTouchEvent.
         */
        public void ponemenu(Canvas canvas){
        float mdx=(ymax)/64.0f;
		canvas.drawPoint(xmax-xmax/32.0f,(ymax)/64.0f , paintmenu);
		canvas.drawPoint(xmax-xmax/32.0f,(ymax)/64.0f+ mdx , paintmenu);
		canvas.drawPoint(xmax-xmax/32.0f,(ymax)/64.0f+mdx*2.0f , paintmenu);
        }
        public void pintacampo(Canvas canvas){        	
        	for(float i=0;i<xmax;i+=dx){
        		canvas.drawLine(i, 0, i, ymax, paint);
        	}
        	canvas.drawLine(xmax-1, 0, xmax-1, ymax, paint);
        	// Horizontal lines start at the bottom and go up, so rows line up with barrier and
        	// rock y coordinates, which are counted from the bottom.
        	for(float i=ymax-1;i>=0;i-=dx){
        		canvas.drawLine(0, i, xmax, i, paint);
        	}
        	
        }
	}
}
