/*
 * Shows a two-panel agreement screen laid out on a 1280x720 design grid that is scaled to the real
 * display. Each panel is a popup image, a scrolling text filled from a raw XML resource, and a
 * check button underneath. Touch-down on a button toggles that side's flag. On touch-up, if both
 * flags are set, the activity returns RESULT_OK with an empty Intent and finishes. onDestroy
 * clears drawables, text and child views and nulls the view fields.
 */
package com.evvolia.jp.sblade;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AgreeActivity extends Activity {
    /**
     * Each flag holds only 0 or 1, flipped by 1-x in its button's listener; onCreate resets both
     * to 0.
     */
    public int leftChecked;
    public int rightChecked;
    public ImageView leftPopupImage;
    public ScrollView leftScrollView;
    public TextView leftTextView;
    public ImageButton leftCheckButton;
    public ImageView rightPopupImage;
    public ScrollView rightScrollView;
    public ImageButton rightCheckButton;
    public TextView rightTextView;
    /**
     * Ratios of the real display to the 1280x720 grid, set by initScale and read by every
     * createLayoutParams call.
     */
    public float scaleX;
    public float scaleY;

    /**
     * Divides the default display's width by 1280 and its height by 720; a 1920x1080 display gives
     * 1.5 on both axes.
     */
    public final void initScale() {
        Display display_obj= ( (WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int w= display_obj.getWidth();
        int h= display_obj.getHeight();
        scaleX=w/1280.f;
        scaleY=h/720.f;
    }

    /**
     * Takes grid coordinates as x, y, w, h but passes them to LayoutParams in width, height, x, y
     * order, each scaled and truncated by the int cast; at 1.5, (100, 90, 540, 480) becomes width
     * 810, height 720, x 150, y 135.
     */
    public final AbsoluteLayout.LayoutParams createLayoutParams( int x, int y, int w, int h ){
        return new AbsoluteLayout.LayoutParams((int)(w*scaleX),(int)( h*scaleY ), (int)(x*scaleX),  (int)(y*scaleY ));
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        leftChecked=0;
        rightChecked=0;
        // Must run before the first createLayoutParams call, or every size and position would be
        // scaled by 0.
        initScale();
        AbsoluteLayout layout = new AbsoluteLayout( this );
        layout.setBackgroundColor( Color.rgb(43,139,181) );
        setContentView( layout );

        leftPopupImage = new ImageView( this );
        leftPopupImage.setImageResource( R.drawable.popup );
        leftPopupImage.setScaleType( ScaleType.FIT_XY );
        leftPopupImage.setLayoutParams(createLayoutParams(100, 90, 540, 480));
        layout.addView( leftPopupImage );

        leftScrollView = new ScrollView(  this );
        // Insets the scroll area 16 grid units inside the popup on each side: 116 = 100 + 16, and
        // 508 = 540 - 32.
        leftScrollView.setLayoutParams(createLayoutParams(116, 106, 508, 448));
        leftScrollView.setVerticalScrollBarEnabled( false );

        leftTextView = new TextView( this );
        leftTextView.setTextColor( Color.rgb(0, 0, 0) );
        leftTextView.setTextSize(  TypedValue.COMPLEX_UNIT_DIP, 12);
        leftTextView.setLayoutParams(createLayoutParams(116, 106, 508, 448));
        leftScrollView.addView( leftTextView );
        layout.addView( leftScrollView );

        leftCheckButton = new ImageButton( this );
        leftCheckButton.setBackgroundResource( R.drawable.notice_check_00 );
        leftCheckButton.setLayoutParams(createLayoutParams(100, 570, 507, 104));
        leftCheckButton.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch( View v, MotionEvent event ){
                if( event.getAction()==MotionEvent.ACTION_DOWN ){
                    // Flips 0 to 1 or 1 to 0 on every press, so a second press unchecks the box
                    // and restores the unchecked image.
                    leftChecked=1-leftChecked;
                    if( leftChecked==1 )
                        v.setBackgroundResource( R.drawable.notice_check_01 );
                    else
                        v.setBackgroundResource( R.drawable.notice_check_00 );
                }else if( event.getAction()==MotionEvent.ACTION_UP ){
                    // Tested on release rather than press, so the press that sets the second flag
                    // finishes the screen when that finger lifts.
                    if( leftChecked==1&&rightChecked==1 ){

                        Intent intent = new Intent();
                        setResult( RESULT_OK, intent );
                        finish();
                    }
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });
        layout.addView( leftCheckButton );


        rightPopupImage = new ImageView( this );
        rightPopupImage.setImageResource( R.drawable.popup );
        rightPopupImage.setScaleType( ScaleType.FIT_XY );
        // The right panel repeats the left one shifted 590 grid units along x; the scroll view,
        // text and button below use the same offset.
        rightPopupImage.setLayoutParams(createLayoutParams(690, 90, 540, 480));
        layout.addView( rightPopupImage );

        rightScrollView = new ScrollView(  this );
        rightScrollView.setLayoutParams(createLayoutParams(706, 106, 508, 448));
        rightScrollView.setVerticalScrollBarEnabled( false );

        rightTextView = new TextView( this );
        rightTextView.setTextColor( Color.rgb(0, 0, 0) );
        rightTextView.setTextSize(  TypedValue.COMPLEX_UNIT_DIP, 12);
        rightTextView.setLayoutParams(createLayoutParams(706, 106, 508, 448));
        rightScrollView.addView( rightTextView );
        layout.addView( rightScrollView );

        rightCheckButton = new ImageButton( this );
        rightCheckButton.setBackgroundResource( R.drawable.notice_check_00 );
        rightCheckButton.setLayoutParams(createLayoutParams(710, 570, 507, 104));
        rightCheckButton.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch( View v, MotionEvent event ){
                if( event.getAction()==MotionEvent.ACTION_DOWN ){
                    rightChecked=1-rightChecked;
                    if( rightChecked==1 )
                        v.setBackgroundResource( R.drawable.notice_check_01 );
                    else
                        v.setBackgroundResource( R.drawable.notice_check_00 );
                }else if( event.getAction()==MotionEvent.ACTION_UP ){
                    if( leftChecked==1&&rightChecked==1 ){

                        Intent intent = new Intent();
                        setResult( RESULT_OK, intent );
                        finish();
                    }
                }
                return false;
            }
        });
        layout.addView( rightCheckButton );

        // Left text takes entries 0 through 73 and right text takes 100 through 121; if loading
        // fails, null is passed to setText.
        leftTextView.setText( loadAgreeText( 0, 73 ) );
        rightTextView.setText( loadAgreeText( 100, 121 ) );
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if( rightCheckButton!=null ){
            rightCheckButton.setImageDrawable( null );
            rightCheckButton=null;
        }
        if( rightPopupImage!=null ){
            rightPopupImage.setImageDrawable( null );
            rightPopupImage=null;
        }
        if( rightTextView!=null ){
            rightTextView.setText( null );
            rightTextView=null;
        }
        if( rightScrollView!=null ){
            // Detaches the wrapped TextView as well, so neither panel keeps its child after
            // destruction.
            rightScrollView.removeAllViews();
            rightScrollView.removeAllViewsInLayout();
            rightScrollView=null;
        }
        if( leftCheckButton!=null ){
            leftCheckButton.setImageDrawable( null );
            leftCheckButton=null;
        }
        if( leftPopupImage!=null ){
            leftPopupImage.setImageDrawable( null );
            leftPopupImage=null;
        }
        if( leftTextView!=null ){
            leftTextView.setText( null );
            leftTextView=null;
        }
        if( leftScrollView!=null ){
            leftScrollView.removeAllViews();
            leftScrollView.removeAllViewsInLayout();
            leftScrollView=null;
        }
    }

    // Collects the texts of entries agree_cotent_<begin> .. agree_cotent_<end>, one per line.
    public String loadAgreeText( int begin, int end ){
        // A failure to open or parse the resource falls through to return null; the stream is
        // closed either way.
        InputStream in=null;
        try{
            String contentTag;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            in=getResources().openRawResource(R.raw.agree_k);
            xpp.setInput( in, "UTF-8");
            // State 0 searches for an event whose text equals contentTag. State 1 waits for the
            // next event named "string". State 2 treats the event right after that as the entry's
            // text.
            int state=0;
            String token;
            int i=begin;
            String resultString="";
            contentTag="agree_cotent_"+i;
            // Walks every parse event in document order, so entries are only found if they appear
            // in ascending index order.
            while( xpp.next()!=XmlPullParser.END_DOCUMENT ){
                token=xpp.getText();
                // Checked before the state branches, so a matching name resets the state to 1 even
                // part-way through another entry.
                if( contentTag.equals(token) ){
                    state=1;
                }else if( state==1 ){
                    // getName is non-null only for start and end tags, so text events between the
                    // name and its string tag are skipped.
                    String tag=xpp.getName();
                    if( ( tag!=null )&&tag.equals("string") ){
                        state=2;
                    }
                }else if( state==2 ){
                    resultString+=token;
                    resultString+="\n";
                    // With begin 0 and end 73, appending entry 73 raises i to 74, which exceeds
                    // end and returns 74 lines at once.
                    i++;
                    if( i>end )
                        return resultString;
                    contentTag="agree_cotent_"+i;
                    state=0;
                }
            }
            // Reached only when the document ends before entry end is found; it returns the lines
            // collected so far, or "" if none matched.
            return resultString;

        }catch( Exception e ){
        }finally{
            if( in!=null )
                try{ in.close(); }catch( IOException e ){}
        }
        return null;
    }


}
