/*
 * Runs a metronome screen whose beat timing comes from a Pure Data patch run by a bound PdService,
 * while the activity plays the click samples itself through a SoundPool. Tempo buttons, the seek
 * bar and the note, surat, makhraj and unit spinners update realTempo, send it to the patch as
 * "bpm" and bang "bpmChange". The patch reports each beat on "zarbNumber", and the listener picks
 * which sample to play and updates the beat counter. onCreate loads sounds, registers the
 * call-state listener, then binds the service, whose callback starts audio and opens the patch.
 */
package com.beldaVan.EasyMetoronome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;

import org.puredata.android.io.AudioParameters;
import org.puredata.android.service.PdService;
import org.puredata.android.utils.PdUiDispatcher;
import org.puredata.core.PdBase;
import org.puredata.core.PdListener;
import org.puredata.core.utils.IoUtils;

/**
 * This one activity is the click, item-selected, seek-bar and long-click listener for its own
 * widgets, so each callback branches on the view or parent id.
 */
public class MainActivity extends ActionBarActivity  
	implements OnClickListener, OnItemSelectedListener, OnSeekBarChangeListener,  OnLongClickListener {

	private final static String TAG = "Metronome";
	
	/**
	 * Null until onServiceConnected runs; the call-state listener checks it so call events before
	 * binding are ignored.
	 */
	private PdService pdService = null;
	
	private TextView tvTempo;
	private ToggleButton toggleButton_start;
	private Button button_inc;
	private Button button_dec;
	private Spinner spinnerNote;
	private Spinner  spinnerUnit;
	private SeekBar seekbarTempo;
	private Button button_sound;
	
	/**
	 * tempo is what the user sees and the buttons keep within 10..230; realTempo is what the patch
	 * receives after tempoCalculate scales tempo by the note and makhraj choices.
	 */
	private double tempo=55;
	private double realTempo=55;
	/**
	 * Last selected index of the note and makhraj spinners; both start at 1 to match the initial
	 * selections made in initGui, where each factor in tempoCalculate is 1, so realTempo starts
	 * equal to tempo.
	 */
	private int oldPosition=1;
	private int oldPositionMakhraj=1;
	
	/**
	 * Set from the surat, unit and makhraj spinners: zarb is the surat position plus one, while
	 * unit and makhraj hold raw positions read by the beat listener and the unit adapter.
	 */
	private int zarb;
	private int unit;
	private int makhraj;
	
	private TextView tvRythmeNumber;
	private ImageView im;	
	
    /**
     * Created in initPd and registered as the PdBase receiver so patch messages reach the
     * zarbNumber listener.
     */
    private PdUiDispatcher dispatcher;
    
	private SoundPool soundPool;
	private PhoneStateListener phoneStateListener;
	
	/**
	 * soundID1 plays on ordinary beats and soundID2 on beat zero; both are replaced whenever the
	 * sound pack changes.
	 */
	private int soundID1;
	private int soundID2;	
	
	/**
	 * Fraction of the music stream's maximum level, read once in loadSound and used for both
	 * channels of every play call.
	 */
	float volume;
	MediaPlayer mpSarZarb;
	MediaPlayer mpZarb;	
	
	SharedPreferences mPrefs;
	final String welcomeScreenShownPref = "welcomeScreenShown";
	
	/**
	 * Set by the SoundPool load callback; only the branch outside makhraj 2 and 3 in the beat
	 * listener checks it.
	 */
	boolean loaded = false;
	/**
	 * Index 0..6 of the current sound pack; 0 is the beep pair that loadSound loads at startup, so
	 * the first button press moves to 1.
	 */
	int soundPackIndex=0;
	
	/**
	 * Five labels for the note spinner; tempoCalculate gives each index 0..4 its own tempo factor.
	 */
	String[] noteNames = new String[] {
			"سیاه نقطه دار",
			"سیاه",
			"چنگ",
			"چنگ نقطه دار",
			"دولا چنگ"
	};	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	 
		// Returns true for any item, including ids not handled here.
		switch (item.getItemId()) {
		case R.id.About:				
			Intent intent = new Intent(this,About.class);
			startActivity(intent);
		break;
		
		case R.id.exit:			 
		finish();				
		break;
				
		}
		return true;
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// loadSound must come first because the beat listener registered later in initPd plays
		// from soundPool; initSystemServices sets phoneStateListener, which onDestroy unregisters.
		loadSound();
		initSystemServices();
		// Binding completes asynchronously, with onServiceConnected delivered on the main thread,
		// so initPd and loadPatch run later than this call.
		bindService(new Intent(this, PdService.class), pdConnection, BIND_AUTO_CREATE);
		initGui();
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean welcomeScreenShown = mPrefs.getBoolean(welcomeScreenShownPref, false);
	}
	
	private void loadSound()    {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to 10 simultaneous streams on the music stream; setVolumeControlStream makes the
        // hardware volume keys adjust that same stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			
        	@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// Any completed sample load sets the flag, whatever its status value.
				loaded = true;
			}
		});
                    
        soundID1 = soundPool.load(this, R.raw.beep1, 1);
        soundID2 = soundPool.load(this, R.raw.beep2, 1);
        
        AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE); 

        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
        // For example, a current level of 10 out of a maximum of 15 gives a volume of about 0.67.
        volume = actualVolume / maxVolume;	
	}

	private void initGui() {
		tvRythmeNumber=(TextView)findViewById(R.id.rythmeNumber);
		tvTempo=(TextView)findViewById(R.id.TextViewBPM);
		tvTempo.setText(""+(int)tempo);
	
		toggleButton_start = (ToggleButton) findViewById(R.id.toggleButton_Start);		
		toggleButton_start.setText("Start");
		toggleButton_start.setTextOn("Stop");
		toggleButton_start.setTextOff("Start");
		
		toggleButton_start.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Starting sends the current realTempo and beat count before the start bang, so
				// the patch begins with the current settings; stopping only sends the stop bang.
				if (isChecked){ 				
					PdBase.sendFloat("bpm", (float) realTempo);
					PdBase.sendFloat("time", zarb); 
					PdBase.sendBang("start");	
				}
				else {
					toggleButton_start.setText("start");
					PdBase.sendBang("stop");	
				}
			}
		});
		
		
		button_inc = (Button) findViewById(R.id.button_Inc);		 
		button_inc.setOnClickListener(this);
		button_inc.setOnLongClickListener(this);
		 
		button_dec = (Button) findViewById(R.id.button_Dec);		 
		button_dec.setOnClickListener(this);
		button_dec.setOnLongClickListener(this);
		
		spinnerNote = (Spinner) findViewById(R.id.spinnerNote);
		spinnerNote.setAdapter(new MyAdapter(this, R.layout.row, noteNames));
		spinnerNote.setOnItemSelectedListener(this);      
		// oldPosition is set before the selection so that the selection callback, when it fires
		// for position 1, finds the two in step.
		oldPosition=1;
		spinnerNote.setSelection(1);
		
		spinnerUnit = (Spinner) findViewById(R.id.spinnerUnit);		
		// No adapter is set here; the surat and makhraj handlers in onItemSelected give this
		// spinner its adapter.
		spinnerUnit.setOnItemSelectedListener(this);     
		
		Spinner spinnerSurat = (Spinner) findViewById(R.id.spinnerSurat);		
		ArrayAdapter<CharSequence> adapterSurat = ArrayAdapter.createFromResource(
	            this, R.array.surat, android.R.layout.simple_spinner_item);
	    adapterSurat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerSurat.setAdapter(adapterSurat);
	    spinnerSurat.setOnItemSelectedListener(this);	    
	    
	    
	    Spinner spinnerMakhraj = (Spinner) findViewById(R.id.spinnerMakhraj);
		ArrayAdapter<CharSequence> adapterMakhraj = ArrayAdapter.createFromResource(
	            this, R.array.makhraj, android.R.layout.simple_spinner_item);
	    spinnerSurat.setOnItemSelectedListener(this);	
	    // Position 3 makes zarb 4 once the selection callback runs.
	    spinnerSurat.setSelection(3);
	    adapterMakhraj.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMakhraj.setAdapter(adapterMakhraj);
		spinnerMakhraj.setOnItemSelectedListener(this);		
		spinnerMakhraj.setOnItemSelectedListener(this);	 
		// oldPositionMakhraj matches this selection, so the first makhraj callback scales
		// realTempo by 2 to the power 0, leaving it unchanged.
		spinnerMakhraj.setSelection(1);
		oldPositionMakhraj=1;
		
		seekbarTempo = (SeekBar) findViewById(R.id.seekBar1);		  	
		seekbarTempo.setOnSeekBarChangeListener(this);
		seekbarTempo.setProgress((int)tempo);
		
	
		button_sound = (Button) findViewById(R.id.button_sound);		 
		button_sound.setOnClickListener(this);
		button_sound.setText("Change Sound Pack\n~beep~");
		
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(pdConnection);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		soundPool.release();
	}

	private final ServiceConnection pdConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service must be stored before initPd, which calls initAudio and isRunning on it.
			pdService = ((PdService.PdBinder)service).getService();
			try {
				initPd();
				loadPatch();
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), "Error in connection with audio resources. Please close all the applications using microphone or audio system and rerun the application.", Toast.LENGTH_LONG).show();
				Log.e(TAG, e.toString());
		        finish();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	private void initPd() throws IOException {
		// Configure the audio glue
		AudioParameters.init(this);
		int srate = AudioParameters.suggestSampleRate();
		// Suggested sample rate, no input channels, two output channels and a 10 ms buffer, in the
		// order libpd's initAudio takes them.
		pdService.initAudio(srate, 0, 2, 10.0f);
		start();
		dispatcher = new PdUiDispatcher();
        PdBase.setReceiver(dispatcher);        
        // Each float on zarbNumber is a zero-based beat index; the local zarb shadows the field of
        // the same name.
        dispatcher.addListener("zarbNumber", new PdListener.Adapter() {
             
            public void receiveFloat(String source, float x) {
            	int zarb=(int)x;         	
            	// Beat zero always plays soundID2 and turns the counter blue; every other beat
            	// turns it white, whether or not a sample plays.
            	if (zarb==0){           	 
            		 
					soundPool.play(soundID2, volume, volume, 1, 0, 1f);
					tvRythmeNumber.setTextColor(getResources().getColor(R.color.blue));
				}				
				else  {    
					
					
					// With makhraj 2 or 3, unit 1 sounds only beat indexes 2 and 4 and unit 2 only
					// index 3; any other unit sounds every beat, while the counter text still
					// updates on silent beats.
					if (makhraj==2 || makhraj==3){
						if (unit==1){                			
		            		if (zarb==2){		
		            	 
		            			soundPool.play(soundID1, volume, volume, 1, 0, 1f);		            			
		            		}
		            		else if (zarb==4){		
		            			 
		            			soundPool.play(soundID1, volume, volume, 1, 0, 1f);		            			
		            		}		            		
		            	}  	
		            	else if (unit==2){                			
		            		if (zarb==3){		
		            	 
		            			soundPool.play(soundID1, volume, volume, 1, 0, 1f);		            			
		            		} 	            		
		            	}  
		            	else {            
		            		soundPool.play(soundID1, volume, volume, 1, 0, 1f);
		            	}	 
				}
				else {
					// Outside makhraj 2 and 3 a beat plays only once some sample load has
					// completed.
					if (loaded){
						soundPool.play(soundID1, volume, volume, 1, 0, 1f);				
					}
				}
				     
					tvRythmeNumber.setTextColor(Color.WHITE);
					 
				}				 
				// Shown one-based, so index 0 reads as 1.
				tvRythmeNumber.setText(""+(zarb+1));				
				
            	 }
        });
      
	}
	
	private void start() {
		// The isRunning check lets the call-state listener call this when a call ends without
		// restarting audio already running; the intent lets the service notification return to
		// this activity.
		if (!pdService.isRunning()) {
			Intent intent = new Intent(this, MainActivity.class);
			pdService.startAudio(intent, R.drawable.ic_launcher, "Easy Metronome", "return to Easy Metronome");
		}
	}
 

	
	private void loadPatch() throws IOException {
		
		File dir = getFilesDir();
		
		// Extracts the zipped patch resource into the app files directory, overwriting existing
		// files, then opens the extracted file named path.
		IoUtils.extractZipResource(getResources().openRawResource(R.raw.temp), dir, true);
		File patchFile = new File(dir, "path");		
		PdBase.openPatch(patchFile.getAbsolutePath());
		 
	}

	private void initSystemServices() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Any non-idle call state stops audio and returning to idle restarts it through start;
		// nothing happens until pdService is set.
		telephonyManager.listen(phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (pdService != null) {
					if (state == TelephonyManager.CALL_STATE_IDLE) {
						start();
					} else {
						pdService.stopAudio();
					}
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}
 
	@Override
	public void onClick(View v) {
		// Each press moves tempo by 1 within 10..230, recomputes realTempo, sends it as bpm and
		// bangs bpmChange so the patch applies it.
		switch (v.getId()) {
		case R.id.button_Inc:
				if (tempo<230){
					tempo=tempo+1;		
					tempoCalculate();
					PdBase.sendFloat("bpm", (float) realTempo);
					tvTempo.setText(""+(int)tempo);
					PdBase.sendBang("bpmChange");
				}
		break;
		case R.id.button_Dec:
				if (tempo>10){
					tempo=tempo-1;				 
					tempoCalculate();
					PdBase.sendFloat("bpm", (float) realTempo);
					tvTempo.setText(""+(int)tempo);
					PdBase.sendBang("bpmChange");
				}
				
		break;		
		case R.id.button_sound :
			
			// Cycles 0..6, with the modulo taking 6 back to 0, the beep pack; the old pair is
			// unloaded before the new pair loads, and the button label names the new pack.
			soundPackIndex++;
			soundPackIndex=soundPackIndex%7;
			String sound="Change Sound Pack\n";
			soundPool.unload(soundID1);
			soundPool.unload(soundID2);
			
			if (soundPackIndex==0){
				soundID1 = soundPool.load(this, R.raw.beep1, 1);
		        soundID2 = soundPool.load(this, R.raw.beep2, 1);
		        button_sound.setText(sound+"~Beep~");
			}
			else if (soundPackIndex==1){
				
				soundID1 = soundPool.load(this, R.raw.cowbell1, 1);
		        soundID2 = soundPool.load(this, R.raw.cowbell2, 1);
	                	        
		        button_sound.setText(sound+"~Cow Bell~");
			}
			
			else if (soundPackIndex==2){
				soundID1 = soundPool.load(this, R.raw.hihat1, 1);
		        soundID2 = soundPool.load(this, R.raw.hihat2, 1);
	                	        
		        button_sound.setText(sound+"~Hihat~");
			}
			
			else if (soundPackIndex==3){
				soundID1 = soundPool.load(this, R.raw.ridebell1, 1);
		        soundID2 = soundPool.load(this, R.raw.ridebell2, 1);
	                	        
		        button_sound.setText(sound+"~Ride Bell~");
			}

			else if (soundPackIndex==4){
				soundID1 = soundPool.load(this, R.raw.metro0, 1);
		        soundID2 = soundPool.load(this, R.raw.metro1, 1);
	                	        
		        button_sound.setText(sound+"~Rim~");
			}
			
			else if (soundPackIndex==5){
				soundID1 = soundPool.load(this, R.raw.stick1, 1);
		        soundID2 = soundPool.load(this, R.raw.stick2, 1);
	                	        
		        button_sound.setText(sound+"~Stick~");
			}
			else if (soundPackIndex==6){
				soundID1 = soundPool.load(this, R.raw.tick, 1);
		        soundID2 = soundPool.load(this, R.raw.tock, 1);
	                	        
		        button_sound.setText(sound+"~Tick Tock~");
			}
			break;
		default :
				break;           
		}
	}
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
		   long id) {
		
		if (parent.getId()==R.id.spinnerNote){   
	           // Whatever these branches assign, tempoCalculate below recomputes realTempo from
	           // tempo and the newly stored oldPosition, so the value sent is tempo times the new
	           // note factor and the makhraj factor; for example tempo 80, note 2, makhraj 1 sends
	           // 80 × 0.75 = 60.
	           if (position==0){
	        	   if (oldPosition==1){
	        		   realTempo=tempo*1.5;
	        	   }
	        	   else if (oldPosition==2){
	        		   realTempo=tempo*2;
	        	   }
	        	   else if (oldPosition==3){
	        		   realTempo=tempo*3;
	        	   }
	        	   else if (oldPosition==4){
	        		   realTempo=tempo*6;
	        	   }
	        	 
	           }
	           else if (position==1){
		        	   if (oldPosition==0){
		        		   realTempo=tempo*(2.0/3);
		        	   }
		        	   else if (oldPosition==2){
		        		   realTempo=tempo*(4.0/3);
		        	   }
		        	   else if (oldPosition==3){
		        		   realTempo=tempo*2;
		        	   }
		        	   else if (oldPosition==4){
		        		   realTempo=tempo*4;
		        	   }
		        	   
		        	   realTempo=tempo;
		           }
	           else if (position==2){
	        	   
	        	   if (oldPosition==0){
	        		   realTempo=tempo*0.5;
	        	   }
	        	   else if (oldPosition==1){
	        		   realTempo=tempo*0.75;
	        	   }
	        	   else if (oldPosition==3){
	        		   realTempo=tempo*1.5;
	        	   }
	        	   else if (oldPosition==4){
	        		   realTempo=tempo*3;
	        	   }
		           }
	           else if (position==3){
	        	   if (oldPosition==0){
	        		   realTempo=tempo*(1.0/3);
	        	   }
	        	   else if (oldPosition==1){
	        		   realTempo=tempo*0.5;
	        	   }
	        	   else if (oldPosition==2){
	        		   realTempo=tempo*(2.0/3);
	        	   }
	        	   else if (oldPosition==4){
	        		   realTempo=tempo*2;
	        	   }
		           }
	           else if (position==4){
	        	   if (oldPosition==0){
	        		   realTempo=tempo*(1.0/6);
	        	   }
	        	   else if (oldPosition==1){
	        		   realTempo=tempo*(1.0/4);
	        	   }
	        	   else if (oldPosition==2){
	        		   realTempo=tempo*(1.0/3);
	        	   }
	        	   else if (oldPosition==3){
	        		   realTempo=tempo*(1.0/2);
	        	   }
	        	    
		        }
	    
	           oldPosition=position;
	           tempoCalculate();
				PdBase.sendFloat("bpm", (float) realTempo);
				 
				PdBase.sendBang("bpmChange");
	           }		
            if (parent.getId()==R.id.spinnerSurat){
            	// zarb is sent at once as time; the unit list offered depends on the current
            	// makhraj, with three choices only when zarb is 6.
            	zarb=position+1;
            	PdBase.sendFloat("time", zarb);
            	switch (makhraj){
            	case 0: 
            		spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"سفید"},0 ));	            		
                	           		
            		break;
            	case 1 : 
            		spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"سیاه"}, 1));	            
            		break;
            		
            	case 2: 
            		if (zarb==6){           			
            			spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"چنگ","سیاه","سیاه نقطه دار"},2 ));
            		}
            		else {
            				spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"چنگ"}, 2));	            
            		}
            		break;
            		
            	case 3: 
    		    	
            		if (zarb==6){
    	            	spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"دولا چنگ","چنگ","چنگ نقطه دار"}, 3));	           
            		}
            		else {
        	            spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"دولا چنگ"},3 ));	             
            		}
            		
            		break;         		
            		
            	 
            	}
            	
	           }
            if (parent.getId()==R.id.spinnerMakhraj){      
	           
            	makhraj=position;
          	   
 	           
            	// Rather than calling tempoCalculate, realTempo is scaled by a power of two per
            	// step between old and new positions: from 1 to 3, 60 becomes 60 × 4 = 240, and
            	// from 1 to 0 it halves to 30, matching tempoCalculate's makhraj factors.
            	if (oldPositionMakhraj>=position){
            		realTempo=realTempo/Math.pow(2, oldPositionMakhraj-position);
            	}
            	else {
            		realTempo=realTempo*(Math.pow(2, position-oldPositionMakhraj));
            	}
       	   
            	oldPositionMakhraj=position;    	   
 			PdBase.sendFloat("bpm", (float) realTempo);
 			tvTempo.setText(""+(int)tempo);
 			PdBase.sendBang("bpmChange");
	           
            	// The unit adapter is rebuilt for the new position; its entry count must match the
            	// icon array MyAdapterUnit picks for the same makhraj and zarb.
            	switch (position){
            	case 0: 
            		spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"سفید"},0 ));	            		
            	           		
            		break;
            	case 1 : 
            		spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"سیاه"}, 1));	            
            		break;
            		
            	case 2: 
    	            
            		if (zarb==6){   
        	            spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"چنگ","سیاه نقطه دار","سیاه"},2 ));
        	           
                	}
                	else {
            	            spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"چنگ"}, 2));	            
            		}
            		break;
            		
            	case 3: 
            		if (zarb==6){   
        	            spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"دولا چنگ","چنگ","چنگ نقطه دار"}, 3));	           
                	}
                	else {
        	            spinnerUnit.setAdapter(new MyAdapterUnit(this, R.layout.row, new String[]{"دولا چنگ"},3 ));	             
                	}
            		break;         		
            		
            	}
            	
            }
            if (parent.getId()==R.id.spinnerUnit){   
            		// Read by the beat listener to decide which beats sound.
            		unit=position;       	    
	           }
	 
	}
	 
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		 
		
	}
	
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.button_Inc:
				// Long presses move tempo by 5 only when the result stays within 10..230, so at
				// 228 a long press on increment does nothing.
				if (tempo+5<=230){
					tempo=tempo+5;		
					tempoCalculate();
					PdBase.sendFloat("bpm", (float) realTempo);
					tvTempo.setText(""+(int)tempo);
					PdBase.sendBang("bpmChange");
				}
		break;
		case R.id.button_Dec:
				if (tempo-5>=10){
					tempo=tempo-5;				
					tempoCalculate();
					PdBase.sendFloat("bpm", (float) realTempo);
					tvTempo.setText(""+(int)tempo);
					PdBase.sendBang("bpmChange");
				}
			
				
		break;		
		}
		return true; // return true if the callback consumed the long click, false otherwise.
		}

	
	/**
	 * Each row shows only the icon from noteIcons at the row's position, so the entry count must
	 * not exceed noteIcons.length.
	 */
	public class MyAdapter extends ArrayAdapter<String>{

			public MyAdapter(Context context, int textViewResourceId,
					String[] objects) {
				super(context, textViewResourceId, objects);
			}

			@Override
			public View getDropDownView(int position, View convertView,ViewGroup parent) {
				return getCustomView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getCustomView(position, convertView, parent);
			}
	
			public View getCustomView(int position, View convertView, ViewGroup parent) {
	 
				View row = getLayoutInflater().inflate(R.layout.row, parent, false);
				ImageView icon = (ImageView) row.findViewById(R.id.image);
								 
				icon.setImageResource(noteIcons[position]);
	 
				return row;
				}
			
		}

	
   /**
    * Each row shows only an icon picked from positionMakhraj and the current zarb, so the entries
    * passed in must not outnumber that icon array, or indexing it throws.
    */
   public  class MyAdapterUnit extends ArrayAdapter<String>{
		int positionMakhraj;
			
			public MyAdapterUnit(Context context, int textViewResourceId,
					String[] objects,int position) {
				super(context, textViewResourceId, objects);
				 positionMakhraj=position;
			}

			@Override
			public View getDropDownView(int position, View convertView,ViewGroup parent) {
				return getCustomView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
					
				return getCustomView(position, convertView, parent);
			}
	
			public View getCustomView(int position, View convertView, ViewGroup parent) {
	 
				int[] noteIcons;
				if (positionMakhraj==0 ){
					noteIcons=new int[]{R.drawable.sefid};	
				}
				else if (positionMakhraj==1 ){
					noteIcons=new int[]{R.drawable.siyah};	
				}
				else if (positionMakhraj==2 ){
					// zarb is read from the activity each time a row is drawn, not when the
					// adapter is built.
					if (zarb==6){
						noteIcons=new int[]{R.drawable.chang,R.drawable.siyah,R.drawable.siyah_n};	
					}
					else {
						noteIcons=new int[]{R.drawable.chang};	
					}
				}
				else {
					
					if (zarb==6){
						noteIcons=new int[]{R.drawable.do_la_chang,R.drawable.chang,R.drawable.chang_n};	
					}
					else {
						noteIcons=new int[]{R.drawable.do_la_chang};	
					}
				}
			
		 
				View row = getLayoutInflater().inflate(R.layout.row, parent, false);
				ImageView icon = (ImageView) row.findViewById(R.id.image);
								 
				icon.setImageResource(noteIcons[position]);
	 
				return row;
				}
			
		}

   
   
  
	/**
	 * This order matches noteNames and the note spinner positions 0..4, and the adapter indexes it
	 * by row position.
	 */
	private int[] noteIcons = new int[] { 
			R.drawable.siyah_n,
			R.drawable.siyah,
			R.drawable.chang_n,
			R.drawable.chang,
			R.drawable.do_la_chang
				  
};

   
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		if (seekBar==seekbarTempo){
		 // Tempo is progress plus 5, so progress 55 gives tempo 60; no 10..230 check applies here,
		 // so the reachable range depends on the bar's maximum.
		 tempo=progress+5;
		 tempoCalculate();
		 PdBase.sendFloat("bpm", (float) realTempo);
		tvTempo.setText(""+(int)tempo);
		PdBase.sendBang("bpmChange");
		} 
	}
	 
	public void onStartTrackingTouch(SeekBar seekBar) {
		 
		
	}

	 
	public void onStopTrackingTouch(SeekBar seekBar) {
		 
		
	}
	
	private void tempoCalculate() {
		// realTempo is tempo × note factor × makhraj factor: note positions 0..4 give 1.5, 1,
		// 0.75, 0.5, 0.25, and makhraj 0..3 give 0.5, 1, 2, 4. For example, tempo 60 at note 2 and
		// makhraj 3 gives 60 × 0.75 × 4 = 180.
		if (oldPosition==0){
    		realTempo=tempo*1.5;
    	}
    	else if (oldPosition==1){
    		realTempo=tempo;
    	}
    	else if (oldPosition==2){
    		realTempo=tempo*0.75;
    	}
    	else if (oldPosition==3){
    		realTempo=tempo*0.5;
    	}
    	else if (oldPosition==4){
    		realTempo=tempo*0.25;
    	}
    	
    	if (oldPositionMakhraj==0){
    			realTempo=realTempo/2;
    		}
    	

    	if (oldPositionMakhraj==2){
    			realTempo=realTempo*2;
    		}
    	if (oldPositionMakhraj==3){
    			realTempo=realTempo*4;
    		}
	}
	
}
