/*
 * Shows a weather map image fetched from a fixed address, with two tabs that switch between the
 * serbia and europe maps. Each tab click hides the current image, swaps the tab colours and calls
 * showMap. showMap downloads the bitmap on an AsyncTask worker while a spinner rotates, then shows
 * the image on the main thread.
 */
package com.dalmeria.meteos;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.zap.RemoteContent;
import com.dalmeria.zap.data.RecordSet;

public class MapsActivity extends AppActivity {
	
	public void actionIndex(final RecordSet allLocations) {
		refreshPage();
		setContentView("MAPA", R.layout.map);
		findViewById(R.id.meteos).setVisibility(View.GONE);//HEADER 
		
		final TextView srbija = findViewById(R.id.srbija);
		final TextView evropa = findViewById(R.id.evropa);
		
		srbija.setTextColor(getResources().getColor(R.color.txt_white));
		evropa.setTextColor(getResources().getColor(R.color.txt_dim));
		
		// The serbia tab starts selected, which matches the colours set just above.
		showMap("http://weather-maps.example/Meteos/map/serbia");
		findViewById(R.id.srbija).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.map_image).setVisibility(View.GONE);
				srbija.setTextColor(getResources().getColor(R.color.txt_white));
				evropa.setTextColor(getResources().getColor(R.color.txt_dim));
				
				showMap("http://weather-maps.example/Meteos/map/serbia");
			}
		});

		findViewById(R.id.evropa).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.map_image).setVisibility(View.GONE);
				evropa.setTextColor(getResources().getColor(R.color.txt_white));
				srbija.setTextColor(getResources().getColor(R.color.txt_dim));

				showMap("http://weather-maps.example/Meteos/map/europe");
			}
		});
		
		menu(allLocations);
	}
	
	public void showMap(String url) {
		refreshPage();
		
		final ImageView mapView = findViewById(R.id.map_image);
		
		// If the current layout has no map view, no download starts.
		if(mapView != null) {
			class Task extends AsyncTask<Object, Integer, Bitmap> {
				int duration = 20000;
				RotateAnimation rotation;
				
				ImageView spinner;
				
				protected void onPreExecute() {
					// duration/5000 is integer division: 20000/5000 = 4, so the spinner turns 1440
					// degrees over 20 seconds, 72 degrees per second, about its own centre, and
					// repeats until cleared.
					rotation = new RotateAnimation(0,duration/5000*360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					spinner = findViewById(R.id.animation_image);
					
					spinner.setVisibility(View.VISIBLE);
					rotation.setDuration(duration);
					rotation.setInterpolator(new LinearInterpolator());
					rotation.setRepeatCount(Animation.INFINITE);
					spinner.startAnimation(rotation);
				}
				
				protected Bitmap doInBackground(Object... params) {
					Bitmap image = null;
					
					try {
						// Any error during the download is swallowed and leaves the result null.
						image = RemoteContent.readImageManual((String)params[0]);
					} catch(Exception ex) {
					}
					
					return image;
				}
				
				@Override
				protected void onPostExecute(Bitmap image) {
					// On a null image nothing changes, so the spinner keeps turning and a map
					// hidden by a tab click stays hidden.
					if(image != null) {
						mapView.setVisibility(View.VISIBLE);
						mapView.setImageBitmap(image);
						
						spinner.clearAnimation();
						spinner.setVisibility(View.GONE);
					}
				}
				
			};
			
			// Each call starts its own task, so after quick tab switches the task that finishes
			// last sets the image.
			new Task().execute(url);
		}
	}
}
