/*
 * Main screen: it lists stored captures and runs each capture from the camera through orientation
 * fixing, cropping and a confirmation popup to a multipart upload. The web service's reply is
 * stored in the database, and the list is then reloaded. Control moves through request codes:
 * LanzarCamaraFotos starts the camera with CAMERA_CAPTURE, and onActivityResult rotates the file
 * and starts the cropper with PIC_CROP. The cropped file is saved and shown in MostrarPopup, whose
 * Enviar button runs EnviarFotoAsyncTask. The fields picUri, picUriOriginal, RUTA_FOTO_SUBIR and
 * NOMBRE_FOTO_SUBIR carry state between these steps, and only the two URIs are kept across
 * recreation through the saved-state bundle. List rows also offer context actions that download
 * result graphs, and a multi-select action mode that deletes captures or builds chart series.
 */
package com.zalmelia.capstesia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.google.analytics.tracking.android.EasyTracker;
import com.zalmelia.capstesia.Adapters.ListAdapterCapturas;
import com.zalmelia.capstesia.BBDD.capturasAD;
import com.zalmelia.capstesia.Clases.Capturas;
import com.zalmelia.capstesia.Clases.DatosCapturas;
import com.zalmelia.capstesia.Utilidades.GestionFotos;
import com.zalmelia.capstesia.Utilidades.SistemaArchivos;
import com.zalmelia.capstesia.Utilidades.Utilidades;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SherlockActivity {
	
	//Servidor del servicio web: la propiedad del sistema servidor.ws lo cambia
	private static final String SERVIDOR_WS = System.getProperty("servidor.ws", "203.0.113.10");
	/**
	 * Upload endpoint used when any of the three vitals is blank; with an out query holding the
	 * graph id it also serves the graph for captures whose type is not 1.
	 */
	private static final String RUTA_SVC_CAPSTESIA_SIN_DATOS = "http://" + SERVIDOR_WS + "/CapstesiaWS/VariacionPresionPulso.ashx";		
	/**
	 * Filled by String.format with pulse, maximum pressure and minimum pressure, in that order,
	 * exactly as typed in the popup.
	 */
	private static final String RUTA_SVC_CAPSTESIA = "http://" + SERVIDOR_WS + "/CapstesiaWS/VariacionPresionPulsoWS.svc/VppGc2?pc=%s&pmax=%s&pmin=%s";
	/**
	 * Takes the graph id, with double quotes already stripped, and returns the VPP graph for
	 * captures of type 1.
	 */
	private static final String RUTA_SVC_RESULTADO_VPP = "http://" + SERVIDOR_WS + "/CapstesiaWS/VariacionPresionPulso3WS.svc/VppResult?id=%s";
	/**
	 * Takes the same stripped graph id and returns the GC graph, whatever the capture type.
	 */
	private static final String RUTA_SVC_RESULTADO_GC = "http://" + SERVIDOR_WS + "/CapstesiaWS/VariacionPresionPulsoWS.svc/GcResult?id=%s";

	/**
	 * Request codes that onActivityResult compares to tell a camera return from a cropper return;
	 * the video launch uses 0, which matches neither.
	 */
	final int CAMERA_CAPTURE = 1;
	final int PIC_CROP = 2;
	/**
	 * Kept so the inner CargarDatosAsyncTask can pass the activity as the database context from
	 * its background thread.
	 */
	Activity activity = this;
	
	/**
	 * File URI the camera writes into and the cropper then reads. It is saved in
	 * onSaveInstanceState so it survives if the activity is recreated while another app is in
	 * front.
	 */
	private Uri picUri;  
	/**
	 * Second temp file, synced with the first through CopiarFicheros after capture. After a
	 * successful crop it is copied into the originals folder under the crop's name, so the
	 * uncropped picture can be viewed later.
	 */
	private Uri picUriOriginal;
	
	/**
	 * Path of the cropped file that the upload streams; it is cleared after each upload is
	 * handled, except when the result is rejected for re-cropping.
	 */
	private String RUTA_FOTO_SUBIR;
	/**
	 * Name returned by GrabarFotoCortada; it keys the originals copy, the popup preview, the
	 * delete button and the database row.
	 */
	private String NOMBRE_FOTO_SUBIR;
	
	/**
	 * Replaced on every list reload; it also holds the multi-select state that the action mode
	 * reads.
	 */
	private ListAdapterCapturas listAdapterCapturas;
	private ListView lvFotos;
	/**
	 * Non-null only while the contextual action bar is open: onListItemSelect sets it on the first
	 * selection and onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	
	SistemaArchivos sistArchivos = new SistemaArchivos();
	GestionFotos gestFotos = new GestionFotos();
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar();
		lvFotos  = (ListView) findViewById(R.id.lvFotos);
		registerForContextMenu(lvFotos);
		
		// Runs on every creation, including after a rotation, so the list always reflects the
		// database.
		new CargarDatosAsyncTask().execute();
		
		//Al recrearse la actividad (p. ej. al girar) no se vuelven a lanzar el video ni la camara
		if(savedInstanceState == null && getIntent().getBooleanExtra("EsInicio", false) && getIntent().getBooleanExtra("VerVideo", false)) {
			// The demo video is opened only on a fresh start flagged by both EsInicio and
			// VerVideo; its result is ignored because request code 0 is not handled.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.UrlVideoDemo)));
			startActivityForResult(intent, 0);
		}
		
		//Si hay suscripcion activa me lanza la camara de fotos
		if(savedInstanceState == null && getIntent().getBooleanExtra("EsInicio", false) && (SplashScreen.mSuscripcionMensualActiva || SplashScreen.mSuscripcionAnualActiva)) {
			// Subscription status comes from static flags on SplashScreen; either the monthly or
			// the annual flag is enough to open the camera straight away.
			LanzarCamaraFotos();
		}
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();

        // Releases the helper held as a static on SplashScreen and nulls it, so a later destroy
        // skips the dispose call.
        if (SplashScreen.mHelper != null) {
        	SplashScreen.mHelper.dispose();
        	SplashScreen.mHelper = null;
        }
    }
    
    @Override 
    public void onStart(){
       super.onStart();
       // Analytics start is paired with the stop call in onStop, so each visible period is tracked
       // once.
       EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
       super.onStop();

       EasyTracker.getInstance(this).activityStop(this);
    }
	
	/**
	 * Click handler taking the pressed View; users with neither subscription flag set are sent to
	 * BillingActivity instead of the camera.
	 */
	public void btnFotoOnClick(View v){
		//Si no estoy suscrito muestro primero la pantalla de suscripcion
		if(!SplashScreen.mSuscripcionMensualActiva && !SplashScreen.mSuscripcionAnualActiva){
			Intent intentBilling = new Intent(getApplicationContext(), BillingActivity.class);
			startActivity(intentBilling);
		}
		else {
			LanzarCamaraFotos();
		}		
	}

	/**
	 * Creates fresh temp URIs for both files before each capture. If getFicheroTemporalUri returns
	 * null, or no app handles the capture intent, the user only sees the ErrorNoFotos toast.
	 */
	void LanzarCamaraFotos(){
		try {
			picUri = sistArchivos.getFicheroTemporalUri();
			picUriOriginal = sistArchivos.getFicheroTemporalOriginalUri();
			if(picUri != null) {
				Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full-size image to picUri instead of
				// returning a thumbnail in the result intent.
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
		        startActivityForResult(captureIntent, CAMERA_CAPTURE);
			}
			else {
				String errorMessage = getString(R.string.ErrorNoFotos);
				Utilidades.mostrarToast(getBaseContext(), errorMessage, Toast.LENGTH_SHORT);
			}
		}
		catch(ActivityNotFoundException anfe){
			 String errorMessage = getString(R.string.ErrorNoFotos);
			 Utilidades.mostrarToast(getBaseContext(),errorMessage,Toast.LENGTH_SHORT);
	     }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persist URI image to crop file.       
        if (null != picUri) {
            // Stored as strings and parsed back in onRestoreInstanceState under the same keys.
            outState.putString("uriCaptura", picUri.toString());
        }        
        if (null != picUriOriginal) {
            outState.putString("uriCapturaOriginal", picUriOriginal.toString());
        }
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Each key is checked first because onSaveInstanceState writes it only when the matching
        // URI was non-null.
        super.onRestoreInstanceState(savedInstanceState);

        // Recover Stored URI image to crop.
        if (savedInstanceState.containsKey("uriCaptura")) {
            picUri = Uri.parse(savedInstanceState.getString("uriCaptura"));
        }
        if (savedInstanceState.containsKey("uriCapturaOriginal")) {
            picUriOriginal = Uri.parse(savedInstanceState.getString("uriCapturaOriginal"));
        }
    }
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info;
    	Capturas foto;
    	
    	if(v.getId() == R.id.lvFotos){
	    	// The menu info is an AdapterContextMenuInfo because the list view is the only view
	    	// registered for a context menu here.
	    	info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	menu.setHeaderTitle(getString(R.string.Opciones));
	    	
	    	MenuInflater inflater = getMenuInflater();
	    	
	    	//Obtengo el elemento seleccionado en el listado
			int posicion = info.position;
			ListView lista = (ListView) v;
			// The row's item decides the menu: type 1 gets the full context_menu and any other
			// type gets context_menu_min. A row with no item gets no menu entries.
			foto = (Capturas) lista.getItemAtPosition(posicion);
			
			if(foto != null) {
				if(foto.getTipoCaptura() == 1) {
					inflater.inflate(R.menu.context_menu, menu);
				}
				else {
					inflater.inflate(R.menu.context_menu_min, menu);
				}
			}
    	}
    }
    
    public void abrirMenuOpciones(View view) {
    	// Opens the context menu of the given view, so a button can show the same options as a
    	// long press.
    	openContextMenu(view);
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		Capturas foto;
		
		boolean bEjecutado = false;
		
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    if (info != null) {
	    	
		    switch (item.getItemId()){
		    	
			    case R.id.ver_Datos:
			    	foto = listAdapterCapturas.getItem(info.position);
			    	if(foto != null) {
			    		
							AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
							dialogo1.setTitle(getString(R.string.DatosIntroducidos));
							// Shows the stored pulse and pressures with their units; the dialog
							// can only be closed with its single button.
							dialogo1.setMessage("\n* FC: " + foto.getPulsoCardiaco() + " bpm\n* PS: " + foto.getPresionSangMax() + " mmHg\n* PD: " + foto.getPresionSangMin() + " mmHg\n");
							
							dialogo1.setCancelable(false);
							
							dialogo1.setPositiveButton(getString(R.string.BotonConfirmarAlertBorrado), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogo1, int id) {
										//No me salgo de la pantalla y sigo haciendo lo que hago
									}
								});
							dialogo1.show();
			    	}

			    	bEjecutado = true;
			    	break;
			    	
			    case R.id.ver_VPP:
			    	foto = listAdapterCapturas.getItem(info.position);
			    	if(foto != null) {
				    	// visualizaGraficaResultado takes three arguments: the kind ("VPP" or
				    	// "GC"), the URL and the photo name, which is reused as the cached graph's
				    	// file name.
				    	String sNombreFoto = foto.getNombreFoto();
				    	String sIdGrafica = foto.getIdGrafica().replace("\"", "");
				    	
				    	String urlResultado;
				    	
				    	// Type 1 uses the VPP result service; any other type fetches from the
				    	// upload handler with the id as its out parameter.
				    	if(foto.getTipoCaptura() == 1) {
				    		urlResultado = String.format(RUTA_SVC_RESULTADO_VPP, sIdGrafica);
				    	}
				    	else {
				    		
				    		urlResultado = RUTA_SVC_CAPSTESIA_SIN_DATOS + "?out=" + sIdGrafica;
				    	}
				    	
				    	//Obligar a descargar la imagen tipo VPP
				    	new visualizaGraficaResultado().execute("VPP", urlResultado, sNombreFoto);
			    	}
			    	
			    	bEjecutado = true;
			    	break;
			    	
			    case R.id.ver_GC:
			    	foto = listAdapterCapturas.getItem(info.position);
			    	if(foto != null) {
			    		String sNombreFoto = foto.getNombreFoto();
			    		String sIdGrafica = foto.getIdGrafica().replace("\"", "");
			    		// GC graphs always come from the GC result service, whatever the capture
			    		// type.
			    		String urlResultado = String.format(RUTA_SVC_RESULTADO_GC, sIdGrafica);
			    		
			    		//Obligar a descargar la imagen tipo GC
			    		new visualizaGraficaResultado().execute("GC", urlResultado, sNombreFoto);
			    	}
			    
			    	bEjecutado = true;
			    	break;
			    
			    case R.id.ver_ValoresDerivados:
			    	foto = listAdapterCapturas.getItem(info.position);
			    	if(foto != null) {
				    	// Passes the stored values as the extras GC, PS, PD and FC for
				    	// ValoresDerivadosActivity to start from.
				    	Intent intentValDerivados = new Intent(this, ValoresDerivadosActivity.class);
				    	//Le envio los distintos valores de la foto seleccionada
				    	intentValDerivados.putExtra("GC",foto.getGastoCardiaco());  
				    	intentValDerivados.putExtra("PS",foto.getPresionSangMax());
				    	intentValDerivados.putExtra("PD",foto.getPresionSangMin());
				    	intentValDerivados.putExtra("FC",foto.getPulsoCardiaco());
				    	
				    	//0 No modificar /1 Modificar
				    	intentValDerivados.putExtra("Valor", 0);
				    	
				    	startActivity(intentValDerivados);
			    	}
			    	
			    	bEjecutado = true;
			    	break;
			    	
			    default:
		    }
	    }
		return bEjecutado;
	}

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Sherlock inflater is needed because the menu passed in is an ActionBarSherlock Menu.
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Each branch sets bEjecutado only after its action has started, so an exception is logged
		// and the method returns false.
		boolean bEjecutado = false;
		
		switch (item.getItemId()){
			case R.id.valores_derivados:
				try {
					Intent intentValoresDerivados = new Intent(this, ValoresDerivadosActivity.class);
					startActivity(intentValoresDerivados);
					bEjecutado = true;
				}
				catch(Exception ex){
					ex.printStackTrace();
					Utilidades.EscribeLog(getString(R.string.ErrorMostrarValoresDerivados), ex);
				}		
				break;
				
			case R.id.eliminar_datos:
				try {
					//Les pregunto primero si quieren borrar todos los datos
							AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
							dialogo1.setTitle(getString(R.string.TitAlertBorrado));
							dialogo1.setMessage(getString(R.string.PreguntaAlertBorrado));
							
							dialogo1.setCancelable(false);
							
							dialogo1.setPositiveButton(getString(R.string.BotonConfirmarAlertBorrado), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogo1, int id) {
										
										//Eliminar los ficheros de las carpetas de la app
										sistArchivos.limpiarCarpetasApp();
										
										//Eliminar todas las 'capturas' de esta app
										capturasAD capturasAD1 = new capturasAD(getApplicationContext());
										// Opening, clearing and closing happen on the UI thread
										// inside the click callback; the reload that follows then
										// finds an empty table.
										capturasAD1.abrir();
										capturasAD1.limpiarTablaFotos();
										capturasAD1.cerrar();
										
										//Refrescar el listView
										new CargarDatosAsyncTask().execute();
										
										//Notificar al usuario
										Utilidades.mostrarToast(getBaseContext(), getString(R.string.HistEliminado), Toast.LENGTH_SHORT);	
									}
								});
							dialogo1.setNegativeButton(getString(R.string.BotonCancelarAlertBorrado), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogo1, int id) {
									//No me salgo de la pantalla y sigo haciendo lo que hago
								}
						});
						
						dialogo1.show();

					bEjecutado = true;
				}
				catch(Exception ex){
					ex.printStackTrace();
					Utilidades.EscribeLog(getString(R.string.ErrorElimHistorial), ex);
				}		
				break;
				
			case R.id.ver_billing:
				try {
					Intent intentBilling = new Intent(this, BillingActivity.class);
					startActivity(intentBilling);

					bEjecutado = true;
				}
				catch(Exception ex){
					ex.printStackTrace();
					Utilidades.EscribeLog(getString(R.string.ErrorMostrarBilling), ex);
				}		
				break;
				
			case R.id.ver_ayuda:
				try {
					Intent intentAyuda = new Intent(this, AyudaActivity.class);
					startActivity(intentAyuda);
					
					bEjecutado = true;
				}
				catch(Exception ex){
					ex.printStackTrace();
					Utilidades.EscribeLog(getString(R.string.ErrorMostrarAyuda), ex);
				}		
				break;
				
			default:
				// Ids not handled here, such as the home button, go to the superclass, which
				// decides the return value.
				bEjecutado = super.onOptionsItemSelected(item);
				break;
		}

		return bEjecutado; 
	}
	
	/**
	 * Converts the EXIF orientation tag into the clockwise degrees needed to make the image
	 * upright. ROTATE_90 gives 90, ROTATE_180 gives 180 and ROTATE_270 gives 270. Any other tag,
	 * including the mirrored ones, gives 0, and so does a file that cannot be read.
	 */
	public static int getImageOrientation(String imagePath){
	    int rotate = 0;
	    try {

	        File imageFile = new File(imagePath);
	        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
	        ExifInterface.ORIENTATION_NORMAL);

	        switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_270:
	            rotate = 270;
	            break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	            rotate = 180;
	            break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	            rotate = 90;
	            break;
	        }

	    } catch(IOException e) {
	        e.printStackTrace();
	    }
	    return rotate;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK from the camera or the cropper are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE) {
            	
				// Get the URI of the selected file 
                if (null == picUri) {
                	// Falls back to a new temp URI when the field was not restored.
                	picUri = sistArchivos.getFicheroTemporalUri();
                }
                
                File fTemp = new File(picUri.getPath());
                File fTempOriginal = new File(picUriOriginal.getPath());
                
                Matrix matrix = new Matrix();
                // When the tag gives 0 the file is used as written. Otherwise it is decoded,
                // rotated and re-encoded over itself; Bitmap.compress writes no EXIF, so a second
                // read of the tag gives 0.
                int iRotacion = getImageOrientation(picUri.getPath());
                
                if (iRotacion != 0) {
	                try {
	                	matrix.postRotate(iRotacion);
	                	
	                	BitmapFactory.Options options = new BitmapFactory.Options();
	                	options.inPreferredConfig = Bitmap.Config.ARGB_8888;     
	                	// inSampleSize 2 halves each side, so a 3264x2448 capture decodes to
	                	// 1632x1224, a quarter of the pixels.
	                	options.inSampleSize = 2;
	                	options.inDither = false;
	                	options.inPurgeable = true;
	                	options.inInputShareable = true;
	                	
	                	Bitmap bmpOrigen = BitmapFactory.decodeFile(picUri.getPath(), options);
	                	// With the rotation matrix and filtering on, a 90 or 270 degree turn
	                	// returns a new bitmap whose width and height are swapped.
	                	Bitmap rotatedBitmap = Bitmap.createBitmap(bmpOrigen, 0, 0, bmpOrigen.getWidth(), bmpOrigen.getHeight(), matrix, true);
	                	
	                	// Writes over picUri's own path at JPEG quality 90, so the cropper
	                	// receives the upright image.
	                	FileOutputStream out = new FileOutputStream(picUri.getPath());
	                	rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	                	
	                	//Cerramos el fichero
	                	out.close();
	                }
	                catch(Exception e){
	                	e.printStackTrace();
	                	Utilidades.EscribeLog("MainActivity - onActivityResult - CAMERA_CAPTURE", e);
	                }
                }
                
                // The copy runs only when both temp files exist, so a missing companion file does
                // not stop the flow.
                if (fTemp.exists() && fTempOriginal.exists()) {
                	sistArchivos.CopiarFicheros(fTemp, fTempOriginal);
                }
                
                //lanzar la actividad de crop
    			performCrop(picUri);	
            }        
            else if (requestCode == PIC_CROP) {
                // Now do some manipulation with the Cropped image
            	Bitmap bmp = null;
            	
            	// Same half-size decode as the rotation step; the crop result is read from
            	// picUri's path, which is the same path given to the cropper as image-path.
            	BitmapFactory.Options options = new BitmapFactory.Options();
            	options.inPreferredConfig = Bitmap.Config.ARGB_8888;     
            	options.inSampleSize = 2;
            	options.inDither = false;
            	options.inPurgeable = true;
            	options.inInputShareable = true;
            	
            	try {
    				bmp = BitmapFactory.decodeFile(picUri.getPath(), options);
    			}
    			catch(Exception e){
    				e.printStackTrace();
    				Utilidades.EscribeLog("MainActivity - onActivityResult - PIC_CROP", e);
    			}

            	if(bmp != null) {
            		// GrabarFotoCortada saves into the crops folder and returns the saved path
            		// first and the file name second.
            		String[] datosFoto = gestFotos.GrabarFotoCortada(bmp,
            				sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES);
            		
            		RUTA_FOTO_SUBIR = datosFoto[0]; //Ruta foto recortada
            		NOMBRE_FOTO_SUBIR = datosFoto[1]; //Nombre de la foto => se lo envio al WS
            		
            		File fOriginal = new File(picUriOriginal.getPath());
            		if (fOriginal.exists()) {
            			// The original is copied under the crop's file name, so the crop and its
            			// original can both be found by one name.
            			File fCopia = new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_ORIGINALES + NOMBRE_FOTO_SUBIR);
                		
            			sistArchivos.CopiarFicheros(fOriginal, fCopia);
                	}
            		
            		//Eliminar los ficheros temporales
            		sistArchivos.EliminarFicherosTemporales();
            		
            		// The popup is shown only when the cropped file decoded to a bitmap; if
            		// decoding failed, the flow ends without a message.
            		MostrarPopup();
            	}
            }
        }
    }
	
	public void performCrop(Uri uri) {
	    try {
	    	 // The cropper is started inside this app with the image URI as its data; image-path
	    	 // tells it which file to load.
	    	 Intent cropIntent = new Intent(this, CropImage.class);
	         cropIntent.setData(uri);
	         // aspectX, aspectY and scale are passed to CropImage as extras with the values 0, 0
	         // and false.
	         cropIntent.putExtra("aspectX", 0);
	         cropIntent.putExtra("aspectY", 0);
	         cropIntent.putExtra("image-path", uri.getPath());
	         cropIntent.putExtra("scale", false);
	         // retrieve data on return
	         startActivityForResult(cropIntent, PIC_CROP);
	    }
	    // respond to users whose devices do not support the crop action
	    catch (ActivityNotFoundException anfe) {
	    	// A missing crop activity is only logged; the user gets no message and the flow ends
	    	// after the capture.
	    	String errorMessage = getString(R.string.ErrorNoCropSoportado);
	    	Utilidades.EscribeLog(errorMessage, anfe);
	    }
	}
	
/**
 * Toggles one row and keeps the action mode in line with the selection: it opens when the selected
 * count first goes above zero and finishes when the count drops back to zero. For example, tapping
 * two rows shows "2 seleccionados" as the title, and tapping both again closes the bar.
 */
private void onListItemSelect(int position){
		boolean isChecked;
		
		listAdapterCapturas.toggleSelection(position);
		isChecked = listAdapterCapturas.getSelectedCount() > 0;
		
		if(isChecked && mActionMode == null) {
			mActionMode = startActionMode(new ActionModeCallback());
		}
		else if(!isChecked && mActionMode != null) {
			mActionMode.finish();
		}
		
		if(mActionMode != null){
			mActionMode.setTitle(String.valueOf(listAdapterCapturas.getSelectedCount()) + " " + "seleccionados" );
		}
	}
	
	/**
	 * Posts the cropped file as a single multipart part named uploadedFile to the service URL
	 * carrying the three vitals. It returns the response body on HTTP 200, the status message for
	 * any other code, or the ErrorSubirFoto text on any exception. Callers tell success apart by
	 * the body's prefix.
	 */
	private String EnviarFoto(String sPC, String SPMax, String SPMin) {
		String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The same boundary must appear in the Content-Type header and in the framing lines below,
        // or the server cannot split the parts.
        String boundary = "*****++++++************++++++++++++";
        
        try {
        	String svcServicio = String.format(RUTA_SVC_CAPSTESIA, sPC, SPMax, SPMin);
        	
        	URL url = new URL(svcServicio);
        	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Only the connection phase is limited to 10000 ms; no read timeout is set.
            conn.setConnectTimeout(10000); //10 seg
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            // Framing: two hyphens, the boundary and CRLF, then the part headers and a blank line,
            // then the file bytes. A CRLF and the boundary wrapped in two hyphens on each side
            // close the body.
            ds.writeBytes(twoHyphens + boundary + lineEnd);
            // The filename attribute carries the full local path of the cropped file.
            ds.writeBytes("Content-Disposition: form-data; name=\"uploadedFile\";filename=\"" + RUTA_FOTO_SUBIR + "\"" + lineEnd);
            ds.writeBytes("Content-Type: image/jpeg" + lineEnd);
            ds.writeBytes(lineEnd);
            
            FileInputStream fStream = new FileInputStream(RUTA_FOTO_SUBIR);
            int length = -1;
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            
            // Streams the file in 1024-byte chunks; read returns -1 at end of file.
            while((length = fStream.read(buffer)) != -1) {//Lee del fichero y escribe en el flujo de salida
                ds.write(buffer, 0, length);
            }
            
            ds.writeBytes(lineEnd);
            ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            fStream.close();
            ds.flush();
            
            ds.close();
            
            // getResponseCode completes the request and waits for the status line.
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode != 200){
            	return conn.getResponseMessage();
            }
            else {
            	//Obtiene el contenido que le ha devuelto
                StringBuilder b = new StringBuilder();
                int ch;
                InputStream is = conn.getInputStream();
                byte[] c = new byte[bufferSize];
                
                while((ch = is.read(c)) != -1){
                    // Each chunk read is turned into text with the platform default charset and
                    // appended to the builder.
                    b.append(new String(c, 0, ch));
                }
                
                return b.toString();
            }   	
        }
        catch(Exception ex){         
        	//Manejamos el error general
        	Utilidades.EscribeLog(getString(R.string.ErrorSubirFoto), ex);
        	return getString(R.string.ErrorSubirFoto);
        }
	}
	
	/**
	 * Same upload without the vitals, sent to RUTA_SVC_CAPSTESIA_SIN_DATOS. It differs from the
	 * other overload only in its URL and in leaving out the part's Content-Type header.
	 */
	private String EnviarFoto() {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****++++++************++++++++++++";
        
        
        try {
        	URL url = new URL(RUTA_SVC_CAPSTESIA_SIN_DATOS);//sin los datos del paciente
        	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000); //10 seg
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            ds.writeBytes(twoHyphens + boundary + lineEnd);
            ds.writeBytes("Content-Disposition: form-data; name=\"uploadedFile\";filename=\"" + RUTA_FOTO_SUBIR + "\"" + lineEnd);
            // The blank line comes straight after Content-Disposition because this part declares
            // no Content-Type.
            ds.writeBytes(lineEnd);
            
            FileInputStream fStream = new FileInputStream(RUTA_FOTO_SUBIR);
            int length = -1;
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            
            while((length = fStream.read(buffer)) != -1) {//Lee del fichero y escribe en el flujo de salida
                ds.write(buffer, 0, length);
            }
            
            ds.writeBytes(lineEnd);
            ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            fStream.close();
            ds.flush();
            
            ds.close();
            
            // Uses the same return rules as the overload with vitals: the body on 200, otherwise
            // the status message.
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode != 200){
            	return conn.getResponseMessage();
            }
            else {
            	//Obtiene el contenido que le ha devuelto
                StringBuilder b = new StringBuilder();
                int ch;
                InputStream is = conn.getInputStream();
                byte[] c = new byte[bufferSize];
                
                while((ch = is.read(c)) != -1){
                    b.append(new String(c, 0, ch));
                }
                
                return b.toString();
            }   	
        }
        catch(Exception ex){         
        	//Manejamos el error general
        	Utilidades.EscribeLog(getString(R.string.ErrorSubirFoto), ex);
        	return getString(R.string.ErrorSubirFoto);
        }
	}
	
	private void MostrarPopup() {
		// The dialog cannot be cancelled, so the user must choose Eliminar or Enviar. Each button
		// reads NOMBRE_FOTO_SUBIR as it stands at the moment of the click.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.popup_foto_upload);
    	dialog.setTitle(getString(R.string.ImagenSeleccionada));
    	dialog.setCancelable(false);    	
    	// Resize mode lets the window shrink when the keyboard opens, so the three input fields
    	// stay reachable.
    	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	
    	ImageView imvFoto = (ImageView) dialog.findViewById(R.id.imvFoto);
    	// Previews the cropped file from the crops folder under the current name.
    	imvFoto.setImageURI(Uri.parse(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES + "/" + NOMBRE_FOTO_SUBIR));
    	
    	Button btnEliminar = (Button) dialog.findViewById(R.id.btnEliminar);
    	// Clic en Eliminar
    	btnEliminar.setOnClickListener(new View.OnClickListener(){
				// Deletes the crop and its original copy. No database row exists yet, because rows
				// are inserted only after a successful upload.
				public void onClick(View v) {
					//Eliminar todo lo relativo a la foto
					gestFotos.EliminarFotoActual(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_RECORTES,
							NOMBRE_FOTO_SUBIR);
					
					gestFotos.EliminarFotoActual(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_ORIGINALES,
							NOMBRE_FOTO_SUBIR);
					
					dialog.dismiss();
				}			 	
    	});
    	
    	Button btnEnviar = (Button) dialog.findViewById(R.id.btnEnviar);
    	// Clic en Enviar
    	btnEnviar.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Collects pulse, maximum and minimum pressure in that order. Empty fields
					// make doInBackground choose the upload without vitals.
					String[] sDatos = new String[3];
					
					EditText etPC = (EditText) dialog.findViewById(R.id.etPulsoCardiaco);
					EditText etPMax = (EditText) dialog.findViewById(R.id.etPresionSangMax);
					EditText etPMin = (EditText) dialog.findViewById(R.id.etPresionSangMin);
					if(etPC.getText() != null) {
						sDatos[0] = etPC.getText().toString();
					}
					if(etPMax.getText() != null) {
						sDatos[1] = etPMax.getText().toString();
					}
					if(etPMin.getText() != null) {
						sDatos[2] = etPMin.getText().toString();
					}
					new EnviarFotoAsyncTask().execute(sDatos);
					
					dialog.dismiss();
				}			 	
    	});
    	
    	ImageButton ibVerOriginal = (ImageButton) dialog.findViewById(R.id.ibVerOriginal);
    	// Clic en Ver original
    	ibVerOriginal.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Opens the original copy in any image viewer, or shows a long toast when that
					// file is missing.
					File fOriginal = new File(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_ORIGINALES + NOMBRE_FOTO_SUBIR);
					if(fOriginal.exists()){
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);  
						intent.setDataAndType(Uri.fromFile(fOriginal), "image/*");
						startActivity(intent);
					}
					else {
						Toast.makeText(getBaseContext(), getString(R.string.ImagenNoExiste), Toast.LENGTH_LONG).show();
					}
				}
    	});
    	
    	// Muestro el dialogo
    	dialog.show();
	}
	
	/*
     * Realiza la subida de la foto.
     */
	public class EnviarFotoAsyncTask extends AsyncTask<String, Integer, String[]> {
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute; both run on the UI thread.
		 */
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute(){
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getString(R.string.Subiendo));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
		
		/**
		 * Runs the upload off the UI thread. The input is pulse, maximum and minimum pressure. The
		 * output is the reply followed by those same three values, so DatosCapturas can be built
		 * from both the server reply and the typed values.
		 */
		protected String[] doInBackground(String... arg0) {
			String result;
			
			// Any blank value sends the photo without vitals: for example, pulse "80", maximum
			// "120" and an empty minimum use EnviarFoto() with no arguments.
			if (arg0[0].equals("") || arg0[1].equals("") || arg0[2].equals("")) {
				//Enviar la foto sin datos
				result = EnviarFoto();
			}
			else {
				//Enviar la foto con datos
				result = EnviarFoto(arg0[0] , arg0[1], arg0[2]);
			}
			
			String[] sDatos = {result, arg0[0], arg0[1], arg0[2]};
			return sDatos;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			progressDialog.dismiss();
			
			// The reply counts as success only if it starts with one of these three prefixes.
			// Anything else, including the ErrorSubirFoto text or an HTTP status message, goes to
			// the error branch.
			if(result[0].startsWith("{\"error\":\"\",") || result[0].startsWith("{ppv:") || result[0].startsWith("{\"ppv\":")){
				try {
					DatosCapturas datosCapturas = new DatosCapturas(result);
					
					//Compruebo los valores antes de introducir la foto en la BBDD
					float fVariacionPresion = Float.parseFloat(datosCapturas.getCaptura().getVariacionPresionPulso());
					
					// A pulse pressure variation above 100 is rejected and nothing is stored: 135
					// sends the user back to crop the original again, while 12.5 is inserted. The
					// early return skips the reset and the reload below, so the upload fields keep
					// their values for the next round.
					if(fVariacionPresion > 100) {
						String errorMessage = getString(R.string.ErrorValoresErroneos);
						Utilidades.mostrarToast(getBaseContext(),errorMessage,Toast.LENGTH_SHORT);
						
						Uri uri = Uri.parse(sistArchivos.RUTA_CARPETA_APP_CAPTURAS_ORIGINALES + NOMBRE_FOTO_SUBIR);
						// picUri now points at the original copy, so the PIC_CROP branch decodes
						// the new crop from there.
						picUri = uri;
						performCrop(uri);
						return;
					}
					else {
						// The row is stored under the cropped file's name, the same name used for
						// the originals copy and the graph files.
						capturasAD capturasAD1 = new capturasAD(getApplicationContext());
						
						capturasAD1.abrir();
						capturasAD1.insertarFoto(NOMBRE_FOTO_SUBIR, datosCapturas);
						capturasAD1.cerrar();
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
					Utilidades.EscribeLog(getString(R.string.ErrorProcesarDatosRecibidos), ex);
					Utilidades.mostrarToast(getBaseContext(), getString(R.string.ErrorProcesarDatosRecibidos), Toast.LENGTH_SHORT);
				}
			}
			else {
				String sTextoError = getString(R.string.ErrorDatosRecibidos);
				
				// Handles error replies wrapped in an outer pair of quotes: the text of the error
				// key is cut out and appended to the generic message.
				if(result[0].startsWith("\"{\"error\"")){//Mensaje tipo: "{"error":"C\u00e1lculos fuera de rango (CG=1 mm\u00b2; GC <> Pulso)\",\"gc\":0,\"vpp\":0,\"id\":"",\"prv_pc\":\"\",\"prv_pmax\":\"\",\"prv_pmin\":\"\",\"a\":0,\"ivs\":0.0 L/min/m2,\"pprv\":0.0 PVR dyn/s/cm\u00b2,\"co\":0.0 L/min,\"vhe\":0.0 mL/m2,\"capstesia\":0,\"iqc\":0.00,\"cpi\":0.00}"}";
					//Tras el mensaje las comillas pueden venir escapadas (\")
					result[0] = result[0].replace("\\\"", "\"");
					// After unescaping, index 11 is the first character after the opening quote,
					// the error key and its colon and quote. The message ends where the gc key
					// starts, so for a reply beginning "{"error":"X","gc" the substring is X.
					int indiceFinERROR = result[0].indexOf("\",\"gc\"");
					String sMensajeError = result[0].substring(11, indiceFinERROR);
					
					sTextoError += sMensajeError;
				}

				Utilidades.mostrarToast(getBaseContext(), sTextoError, Toast.LENGTH_SHORT);	
			}
			
			//Eliminar las variables globales
			RUTA_FOTO_SUBIR = "";
			// Both upload fields are cleared on every path except the early return for values
			// above 100.
			NOMBRE_FOTO_SUBIR = "";
			
			//Actualizar lista
			new CargarDatosAsyncTask().execute();
		}
	}
	
	/**
	 * Cargar datos
	 * 
	*/
	public class CargarDatosAsyncTask extends AsyncTask<String, Integer, List> {
	
		/**
		 * Spinner shown while the database is read; it cannot be cancelled.
		 */
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute(){
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getString(R.string.Cargando));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
		
		@Override
		protected List doInBackground(String... arg0) {
			// Reads every capture off the UI thread, opening and closing the database around the
			// query.
			capturasAD capturasAD1 = new capturasAD(activity);
			capturasAD1.abrir();
			List<Capturas> lFotos = capturasAD1.getTodasFotos();
			capturasAD1.cerrar();
			
			return lFotos;
		}
	
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(List lFotos){			
			progressDialog.dismiss();
			
			// A null list leaves the current adapter in place.
			if (lFotos != null) {
				// A new adapter is built on each load, which also drops any earlier selection; the
				// click listener is then attached again to route taps to onListItemSelect.
				listAdapterCapturas = new ListAdapterCapturas(MainActivity.this, R.layout.elemento_foto, lFotos);
				lvFotos.setAdapter(listAdapterCapturas);
				lvFotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						onListItemSelect(position);
					}
				});
			}	
		}
	}
	
	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		      com.actionbarsherlock.view.MenuInflater inflater = mode.getMenuInflater();
		      inflater.inflate(R.menu.action_menu, menu);
		      return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// Returning false tells the framework the menu was left unchanged.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
			boolean bEjecutado = false;
			
			switch (item.getItemId()) {
				case R.id.eliminar_seleccionados:
					
					// Walks the selected positions from highest to lowest. Removing an item from
					// the adapter shifts only the rows after it, so the lower keys still to be
					// visited stay valid.
					SparseBooleanArray selected = listAdapterCapturas.getSelectedIds();
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if(selected.valueAt(i)) {
							Capturas selectedItem = listAdapterCapturas.getItem(selected.keyAt(i));
							
							// The .jpg suffix is removed and the remaining name is passed to
							// limpiarImagenesPorSeccionNombre to delete the files.
							String sNombreFotos = selectedItem.getNombreFoto().replace(".jpg", "");
	        				sistArchivos.limpiarImagenesPorSeccionNombre(sNombreFotos);
	        				
	        				capturasAD capturasAD1 = new capturasAD(getApplicationContext());
    						capturasAD1.abrir();
    						capturasAD1.eliminarFoto(selectedItem);
    						capturasAD1.cerrar();
							
							// The toast is shown once for each deleted capture.
							Utilidades.mostrarToast(getBaseContext(), getString(R.string.FotosSelecEliminadas), Toast.LENGTH_LONG);
							
							listAdapterCapturas.remove(selectedItem);
						}
					}
					
					//Cerrar CAB
					mode.finish();
					bEjecutado = true;
					break;
				case R.id.generar_grafica:
					
					// Builds three series from the selected captures, each point pairing a value
					// with its photo date; positions are visited from highest to lowest.
					SparseBooleanArray selectedGC = listAdapterCapturas.getSelectedIds();
					ArrayList<String[]> lDatosGC = new ArrayList<String[]>();
					ArrayList<String[]> lDatosPPV = new ArrayList<String[]>();
					ArrayList<String[]> lDatosGCPorcentaje = new ArrayList<String[]>();
					
					try {
						for (int i = (selectedGC.size() - 1); i >= 0; i--) {
							if(selectedGC.valueAt(i)) {
								Capturas selectedItem = listAdapterCapturas.getItem(selectedGC.keyAt(i));
									
								String[] datoGC = new String[2];//datoGC[0] = GC
								String[] datoPPV = new String[2];//datoPPV[0] = PPV
								
								// Empty values are skipped separately for each series, so the GC
								// and PPV lists can differ in length.
								if(!selectedItem.getGastoCardiaco().equals("")) {
									//Datos para la grafica GC
									datoGC[0] = selectedItem.getGastoCardiaco();
									datoGC[1] = selectedItem.getFechaFoto();
									
									lDatosGC.add(datoGC);
								}
								
								if(!selectedItem.getVariacionPresionPulso().equals("")) {
									//Datos para la grafica PPV
									datoPPV[0] = selectedItem.getVariacionPresionPulso();
									datoPPV[1] = selectedItem.getFechaFoto();
									
									lDatosPPV.add(datoPPV);
								}
							}
						}
						
						//Obtener el primer GC
						float fValorInicial = Float.parseFloat(lDatosGC.get(0)[0]);
						// The first GC point is the baseline at 0%. If no selected capture has a
						// GC value, get(0) throws and the catch shows ErrorCargarGraficos.
						String[] datosGCPorcentaje = new String[2];
						datosGCPorcentaje[0] = "0";
						datosGCPorcentaje[1] = lDatosGC.get(0)[1];
						lDatosGCPorcentaje.add(datosGCPorcentaje);
						
						//Variacion porcentual del resto de valores respecto al primero
						for(int i = 1; i < lDatosGC.size(); i++) {
							datosGCPorcentaje = new String[2];
							float fValor = Float.parseFloat(lDatosGC.get(i)[0]);
							
							// Percent change from the baseline: a baseline of 5.0 and a value of
							// 6.0 give ((6 - 5) / 5) * 100 = 20.0. Float division by a baseline of
							// 0 gives Infinity, or NaN when the value is also 0.
							float fValorFinal = ((fValor - fValorInicial) / fValorInicial) * 100;
							
							datosGCPorcentaje[0] = Float.toString(fValorFinal);
							datosGCPorcentaje[1] = lDatosGC.get(i)[1];
							
							lDatosGCPorcentaje.add(datosGCPorcentaje);
						}
						
						final Intent intentGraficas = new Intent(getApplicationContext(), GraficasActivity.class);
						// ArrayList of String arrays is Serializable, so the series travel as
						// serializable extras.
						intentGraficas.putExtra("DatosGC", lDatosGC);
						intentGraficas.putExtra("DatosPPV", lDatosPPV);
						intentGraficas.putExtra("DatosGCPorcentaje", lDatosGCPorcentaje);
						startActivity(intentGraficas);
					}
					catch(Exception ex) {
						Utilidades.EscribeLog("generarGraficas", ex);
						Utilidades.mostrarToast(getBaseContext(), getString(R.string.ErrorCargarGraficos), Toast.LENGTH_LONG);
					}
					
					//Cerrar CAB
					mode.finish();
					bEjecutado = true;
					break;
					
				default:
			}
			return bEjecutado;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the selection and the field lets the next tap open a new action mode.
			listAdapterCapturas.removeSelection();
			mActionMode = null;
		}	
	}
	
	/*
     * Descarga (si no existe ya) y muestra la grafica de resultados.
     */
	public class visualizaGraficaResultado extends AsyncTask<String, Float, String> {
		
		/**
		 * Horizontal progress dialog that cannot be cancelled; it shows a percentage only when the
		 * server reports a length.
		 */
		ProgressDialog pDialog;
		/**
		 * Starts as the cache path built from the kind and the name, and is replaced by the path
		 * GrabarFotoGrafico returns; onPostExecute shows the graph only if that file exists.
		 */
		String pathGrafico;
		
		Bitmap bmImagenGrafica = null;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setTitle(getString(R.string.DescargaResultados));
			pDialog.setMessage(getString(R.string.MensajeVelocidadConexion));
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			// A null number format hides the "done/total" counter and leaves only the percentage.
			pDialog.setProgressNumberFormat(null);
			pDialog.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			try {
				String nombreGrafico = args[2];
				
				//Compruebo si ya existe la imagen
				if (args[0].equals("GC")) {
					// GC graphs and VPP graphs are cached in separate folders under the photo's
					// name.
					pathGrafico = sistArchivos.RUTA_CARPETA_APP_CAPTURAS_GC + nombreGrafico;
				}
				else {//VPP
					pathGrafico = sistArchivos.RUTA_CARPETA_APP_CAPTURAS_VPP + nombreGrafico;
				}
				
				// A graph already on disk is shown without touching the network.
				if(!sistArchivos.existeFichero(pathGrafico)) {
					URL url = new URL(args[1]);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			        conn.setDoInput(true);
			        conn.connect();

			        // download the file
			        InputStream is = conn.getInputStream();
			        
			        //Vamos añadiendo los 'pedazos' al stream de salida
			        byte[] buffer = new byte[1024];
					int bufferLength = 0;
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					
					float downloadedSize = 0;
					// getContentLength returns -1 when the server sends no length.
					int totalSize = conn.getContentLength();
					
					//Leo del stream de datos y lo voy añadiendo al stream de salida
					while((bufferLength = is.read(buffer)) > 0){
						stream.write(buffer, 0, bufferLength);
			            
						downloadedSize += bufferLength;
						
						// For example, 51200 bytes read of a 204800-byte total gives 25.0.
						float fProgreso = ((downloadedSize / totalSize) * 100);
						//Sin Content-Length (respuesta por partes) el total es -1 y no hay porcentaje
						if (totalSize > 0) publishProgress(fProgreso);
					}
					
					//Genero la imagen con los datos recibidos y la grabo
					bmImagenGrafica = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
					// The decoded bitmap is written back to the same folder chosen for the cache
					// check.
					if (args[0].equals("GC")) {
						pathGrafico = gestFotos.GrabarFotoGrafico(bmImagenGrafica, sistArchivos.RUTA_CARPETA_APP_CAPTURAS_GC, nombreGrafico);
					}
					else {//VPP
						pathGrafico = gestFotos.GrabarFotoGrafico(bmImagenGrafica, sistArchivos.RUTA_CARPETA_APP_CAPTURAS_VPP, nombreGrafico);
					}
				}
			} catch (IOException e) {
				Utilidades.EscribeLog("visualizaGraficaResultado", e);
		    }
		    // The result is always null; pathGrafico carries the outcome to onPostExecute.
		    return null;
		}
		
		protected void onProgressUpdate(Float... progress) {
			//setting progress percentage
			int progreso = Math.round(progress[0]);
			// Rounds the float percentage to the nearest integer, so 24.6 is shown as 25.
			pDialog.setProgress(progreso);
	    }
		
		@Override
		protected void onPostExecute(String args) {
			pDialog.dismiss();
			
			//Si la descarga ha fallado no hay grafica que mostrar
			if (!sistArchivos.existeFichero(pathGrafico)) {
				// Covers a failed download, where the catch has left no file at pathGrafico.
				Utilidades.mostrarToast(getBaseContext(), getString(R.string.ErrorDescargaGrafica), Toast.LENGTH_SHORT);
				return;
			}
			
			Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);  
            // Hands the file to any installed image viewer through ACTION_VIEW with a generic
            // image type.
            intent.setDataAndType(Uri.fromFile(new File(pathGrafico)), "image/*");
            startActivity(intent);
		}

	}
}
