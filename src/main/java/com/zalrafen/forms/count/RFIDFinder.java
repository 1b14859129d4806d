package com.zalrafen.forms.count;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Find screen for one garment. Its trigger state and signal strength come back as lists of reader
 * response lines through callback. The strength drives a percentage bar and, optionally, a tone.
 */
public class RFIDFinder extends ZalrafenForm
{
	private ScannerTSL scanner = null;
	private CommandThread ct; 
	private String garment;
	private TextView rfidScanTitle;
	private TextView rfidValue;
	private BarGraphView barGraph;
	private CheckBox chkPlaySound;
	private volatile int currentPercent;
	private volatile int targetPercent;
	private SeekBar PowerSlider;
	private SystemOptions so;

	/**
	 * Each message is one reader response, split into lines. An error line at the end is checked
	 * first, so it wins over the command-echo checks below.
	 */
	Handler.Callback callback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message message)
		{
			@SuppressWarnings("unchecked")
			ArrayList<String> results = (ArrayList<String>) message.obj;

			if (results.isEmpty())
				return true;
			
			//if the iv runs into a new scan after valid scan, every thing starts up again. This is a problem since the
			//listener thread is running asyncronusly. so the ER message might happen right now so we have to let the 
			//screen know that it is OK to be on
			if (results.get(results.size()-1).startsWith("ER:"))
			{
				//error code 5 keeps the search on
				if (Integer.parseInt(results.get(results.size()-1).substring(3).trim()) == 5)
				{
					setState(true, getPower());
				}
			}
						
			// this is the General status, requested every 500ms by the command thread
			// CS: .ss
			else if (results.get(0).startsWith("CS: .ss"))
			{
				for(String s : results)
				{
					//looking for something like this "SW: off"
					if (s.startsWith("SW:"))
					{
						if (s.substring(3).trim().equals(new String("off")))
						{
							setState(false, 0); //if the trigger is off, stop everything
						}
						else
						{
							//if the scan was not looping and it stopped, it will be zero after
							//timeout, trigger is on but setState turned everything off, so
							//call it again now that we know what trigger is in
							if (getPower() == 0)
								setState(true, 0);
						}
					}
				}
			}

			//looking for something like this "CS: .iv"
			// CS: .iv
			// EP: 000000000000000000000000  
			// RI: -05
			else if (results.get(0).startsWith("CS: .iv"))
			{
				String epValue;
				int scanResultRow = -1;
				int scanEProw = -1;
				Iterator<String> i = results.iterator();
				while (i.hasNext())
				{
					scanResultRow++;
					String s = i.next();

					//see if we have an EP with our garment in it.
					if (s.startsWith("EP:"))
					{
						epValue = s.substring(3).trim();

						//get rightmost characters equal to the length of the garment id and see if it is a match
						epValue = epValue.substring(Math.max(0, epValue.length() - garment.trim().length()));	
						// Only the rightmost characters are compared. A 24-digit EPC whose last 16
						// digits equal a 16-character garment matches.
						if (epValue.equals(garment.trim()))
							scanEProw = scanResultRow; //save line number so we can tie the RSSI to this EP
					}

					// RSSI only counts on the line directly after the matching EP. The first such
					// value is taken and the rest of the response is ignored.
					if (s.startsWith("RI:"))
					{
						//if this is the line right after the EP we found above put RSSI value in progress bar
						if (scanEProw >= 0 && scanResultRow == scanEProw + 1)
						{
							//string will look like RI: -56
							int value = Integer.parseInt(s.substring(4));
							setPower(value);
							break;
						}
					}
				}

				// Runs even when no tag matched. getPower then drops to 0 once the last read is
				// over a second old, so the bar falls when the garment goes out of range.
				setState(true, getPower());
			}

			return true;
		}
	};


	private SoundThread soundThread;

	@Override
	protected void setScreen()
	{
		setContentView(R.layout.count_rfid_finder);

		so = adb.getSystemOptions();

		//get passed variables
		Bundle extras = getIntent().getExtras();
		garment = extras.getString("garment");
		BluetoothDevice btDevice = (BluetoothDevice) extras.get("scanner");
		
		//start listening to Scanner
		Handler h = new Handler(callback);
		
		scanner = new ScannerTSL();
		scanner.initialize(btDevice, h, so);
		
		// pass every response line through, not only RFID tags
		scanner.rfidOnly = false;
	}
	
	@Override
	protected void initializeControls()
	{
		rfidScanTitle = (TextView) findViewById(R.id.rfidScanTitle);
		rfidValue = (TextView) findViewById(R.id.rfidValue);
		barGraph = (BarGraphView) findViewById(R.id.barGraph);
		chkPlaySound = (CheckBox) findViewById(R.id.chkPlaySound);
		PowerSlider = (SeekBar) findViewById(R.id.PowerSlider);
	}

	@Override
	protected void startEventHandlers()
	{
		ct = new CommandThread(scanner);
	}

	@Override
	protected void bindData()
	{
		rfidScanTitle.setText("Find garment: " + garment);
		rfidValue.setText("Pull Trigger to Search");

		loadPreferences();

		{
			scanner.setAlerts(false, false);
			
			//ix on
			// -sa 4 
			// -sb epc 
			// -sd 19B4D5000AC5487F17984CCC 
			// -sl 60 
			// -so 018 
			String mask = garment.toLowerCase().trim(); //get the end of the mask so short garment ids match too
			// Each hex character is 4 bits. A 16-character garment gives 64 bits ("40"), a
			// 24-character one 96 bits ("60").
			String maskLength = Helper.padLeft(Integer.toHexString( mask.length() * 4 ), 2, '0'); //in bits
			// The 32 bits skip the CRC and PC words that the EPC bank stores ahead of the EPC. The
			// rest right-aligns the mask in a 96-bit EPC. For 16 characters, 32 + 8 * 4 = 64
			// ("0040"); for 24 characters, 32 ("0020").
			String maskOffset = Helper.padLeft(Integer.toHexString( 32 + (24 - mask.length()) * 4), 4, '0'); //in bits
			String cmd = ".iv -x -al off -r on -ix on -io off -ql all -qs s0 -qt b -sa 4 -sb epc -sd " + mask + " -sl " + maskLength + " -so " + maskOffset + " -st s0 -n";
			scanner.sendMessage(cmd);

			
		}
	}
	
	@Override
	protected void onPause()
	{
		// The status thread is stopped and joined before preferences are saved. The same sequence
		// repeats in onStop and on back press.
		ct.run = false;
		while(ct.isAlive())
 			SystemClock.sleep(10);
		
		StopSound();
		savePreferences();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		ct.run = false;
		while(ct.isAlive())
 			SystemClock.sleep(10);
		
		savePreferences();
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		loadPreferences();
		//a thread can only be started once, so a stopped one is replaced
		if (ct.getState() != Thread.State.NEW)
			ct = new CommandThread(scanner);
		ct.start();
	}

	@Override
	protected boolean handleOnBackPressed()
	{
			ct.run = false;
			while(ct.isAlive())
	 			SystemClock.sleep(10);
			
			scanner.closeDevice();
			savePreferences();
			return false;
	}


	private void savePreferences()
	{
		SharedPreferences settings = getSharedPreferences("RFIDFinder", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if (PowerSlider != null) editor.putInt("ReaderPower", PowerSlider.getProgress());
		if (chkPlaySound != null) editor.putBoolean("PlaySound", chkPlaySound.isChecked());
		
		editor.commit();
	}


	private void loadPreferences()
	{
		SharedPreferences settings = getSharedPreferences("RFIDFinder", MODE_PRIVATE);
		
		// Defaults to the top slider step (19), and the tone defaults to on.
		int power = settings.getInt("ReaderPower", 19);
		//bound it within 0-19
		power = power >= 0 ? power : 0;
		power = power <= 19 ? power : 19;
		if (PowerSlider != null) PowerSlider.setProgress(power);
		if (chkPlaySound != null) chkPlaySound.setChecked(settings.getBoolean("PlaySound", true));
	}

	long lastPowerRead = 0;
	int lastPower;
	
	private void setPower(int power)
	{
		lastPowerRead = GregorianCalendar.getInstance().getTimeInMillis();
		lastPower = power;
	}
	
	//return the last read RSSI if it is not more than a second old
	private int getPower()
	{
		// A reading of 0 means "no tag". Real RSSI values are negative, and setState only scales
		// values below 0.
		if (lastPowerRead == 0) //power is currently off or no read yet
			return 0;
		
		if (GregorianCalendar.getInstance().getTimeInMillis() - lastPowerRead > 1000) //read is more than 1 second old. Clear it
			return 0;
		else
			return lastPower;
	}

	int minRSSI = -75;
	int maxRSSI = -45;
	/**
	 * Starts at the default slider value 19, so no power command is sent until the slider differs.
	 */
	int currentPower = 19;

	/**
	 * isGood false resets the screen and unlocks the controls. True locks the slider and sound
	 * checkbox while searching and shows power as a percentage.
	 */
	public void setState(boolean isGood, int power)
	{
		if (!isGood)
		{
			rfidValue.setText("Pull Trigger to Search");
			barGraph.setPercentage(0);
			StopSound();
			
			PowerSlider.setEnabled(true);
			chkPlaySound.setEnabled(true);
			
			return;
		}
		
		PowerSlider.setEnabled(false);
		chkPlaySound.setEnabled(false);

		//if power has changed, set the reader
		if (currentPower != PowerSlider.getProgress())
		{
			currentPower = PowerSlider.getProgress();
			// Slider 0 sends 10 and slider 19 sends 29.
			String progress = Integer.toString(currentPower + 10); //+10 because the power range for the reader is 10-29 and the slider is 0-19
			String command = ".iv -o " + progress + " -n";
			scanner.sendMessage(command);
		}

		// The scale only ever widens. With -75..-45, an RSSI of -60 gives 100 * 15 / 30 = 50%. A
		// reading of -80 moves the bottom to -80 and shows 0%.
		int percentage = 0;
		if (power < 0) //value will be 0 if none
		{
			//if we find a new min, use it for the bottom of the scale
			if (power < minRSSI)
				minRSSI = power;

			//if we find a new max, use it for the top of the scale
			if (power > maxRSSI)
				maxRSSI = power;

			//convert to percentage
			percentage = (int) Math.round( (100.0 * (power - minRSSI)) / (maxRSSI - minRSSI));
		}

		rfidValue.setText(Integer.toString(percentage) + "%");
		barGraph.setPercentage(percentage);
		setPercentage(percentage);
		
		if (chkPlaySound.isChecked())
			StartSound();
	}

	
	private void StartSound()
	{
		boolean launch = false;
		
		// A Thread can be started only once, so a finished tone thread is replaced rather than
		// restarted.
		if (soundThread == null || soundThread.getState() == Thread.State.TERMINATED)
			launch = true; //need a new thread
		else if (soundThread.getState() == Thread.State.NEW)
			launch = true; // current thread needs to launch
		
		if (launch)
		{
			//if it is null or terminated, then it needs to be recreated
			if (soundThread == null || soundThread.getState() == Thread.State.TERMINATED)
				soundThread = new SoundThread(); //get a new thread
		
			//launch the thread
			soundThread.startSound();
		}
	}
	
	
	private void StopSound()
	{
		currentPercent = 0;
		if (soundThread != null)
			soundThread.stopSound();
	}
	
	
	private void  setPercentage(int Percentage) 
	{
		// Scaled by 1000 so the tone glides. currentPercent moves 4 per sample, so a 1% change
		// takes 250 samples at 44100 Hz.
		targetPercent = Percentage * 1000;
	}
	
	
	private class SoundThread extends Thread
	{
		private int sampleRate = 44100;
		private volatile boolean isSoundRunning = false;

		public void startSound()
		{
			isSoundRunning = true;
			this.start();
		}
		
		public void stopSound()
		{
			if (isSoundRunning)
				isSoundRunning = false;
		}
		
		@Override
		public void run()
		{
			this.setPriority(Thread.MAX_PRIORITY);
			
	        int buffsize = AudioTrack.getMinBufferSize(sampleRate,
	        		AudioFormat.CHANNEL_OUT_MONO, 
	        		AudioFormat.ENCODING_PCM_16BIT);

	        // create an audiotrack object
	        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
	        		sampleRate, 
	        		AudioFormat.CHANNEL_OUT_MONO,
	        		AudioFormat.ENCODING_PCM_16BIT,
	                    buffsize,
	                    AudioTrack.MODE_STREAM);

	        short[] audioData = new short[buffsize];
	        
	        double angle = 0;
	        double fullCircle = Math.PI * 2;

	        double increment;

	        audioTrack.play();	        		// start audio
	        
	        while (isSoundRunning)
	        {
	          // The thread ends by itself once the tone has glided down to 0 and the target is 0.
	          if (currentPercent == 0 && targetPercent == 0)
	          {
	        	  isSoundRunning = false;
	        	  break;
	          }
	        	
	          for(int i = 0; i < audioData.length; i++)
	          {
	            // frequency range from 440 - 1760
	            double freq = 440 + ( (((double)currentPercent / 1000.0) / 100) * 1320);
	            
	            // move current percent towards target
	            if (currentPercent < targetPercent) currentPercent += 4;
	            if (currentPercent > targetPercent) currentPercent -= 4;
	            
	            increment = (fullCircle * freq) / sampleRate; //increase the angle based on the full sine wave distance
	            // Peak amplitude 20000 stays inside the 16-bit sample range.
	            audioData[i] = (short)(10000 * 2 * Math.sin(angle));
	            angle += increment;
	          }
	          
	          audioTrack.write(audioData, 0, audioData.length);
	        }
	        audioTrack.stop();
	        audioTrack.release();
	        
	        return;
		}
	}
	
	private class CommandThread extends Thread
	{
	    //volatile so when you set it false it breaks out. Keeps thread from caching the variable when changed in another thread.
	    volatile boolean run = true;
	    
	    ScannerTSL scanner;
	    public CommandThread(ScannerTSL s)
	    {
	        scanner = s;
	    }

	    public void run()
	    {
            // Polls general status (".ss") every 500 ms. The "SW:" replies tell the screen when
            // the trigger is released.
            while (run) {
                try {
                	scanner.sendMessage(".ss");
                    sleep(500);
                } catch (Exception e) {
                }
            }
	    }
	}
}
