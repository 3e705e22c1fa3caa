/*
 * onCreate decodes the image, cancels at once if decoding fails, and stacks the crop view over a
 * row of Cancelar and Guardar buttons. VistaRecorte keeps the crop rectangle in image pixels.
 * onSizeChanged fits the bitmap, centred, into the view with a single scale, and onDraw and
 * onTouchEvent convert through that scale and offset. A drag rebuilds the rectangle from its start
 * point. guardarRecorte cuts that rectangle from the decoded bitmap and overwrites the source
 * file.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sustituto de la libreria de recorte de imagenes. Muestra la imagen de "image-path" con un
 * rectangulo que el usuario marca arrastrando el dedo (al principio, la imagen entera); si
 * "aspectX" y "aspectY" no son 0 el rectangulo guarda esa proporcion. Guardar escribe el recorte
 * en JPEG sobre "image-path" y devuelve RESULT_OK; Cancelar devuelve RESULT_CANCELED.
 */
public class CropImage extends Activity {

    private String mRutaImagen;
    private Bitmap mBitmap;
    private VistaRecorte mVistaRecorte;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRutaImagen = getIntent().getStringExtra("image-path");
        mBitmap = BitmapFactory.decodeFile(mRutaImagen);
        if (mBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mVistaRecorte = new VistaRecorte(this, mBitmap,
                getIntent().getIntExtra("aspectX", 0), getIntent().getIntExtra("aspectY", 0));

        Button btnCancelar = new Button(this);
        btnCancelar.setText("Cancelar");
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Button btnGuardar = new Button(this);
        btnGuardar.setText("Guardar");
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                guardarRecorte();
            }
        });

        LinearLayout llBotones = new LinearLayout(this);
        llBotones.addView(btnCancelar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        llBotones.addView(btnGuardar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout llRaiz = new LinearLayout(this);
        llRaiz.setOrientation(LinearLayout.VERTICAL);
        llRaiz.addView(mVistaRecorte, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        llRaiz.addView(llBotones);
        setContentView(llRaiz);
    }

    private void guardarRecorte() {
        Rect r = mVistaRecorte.mRecorte;
        Bitmap bmpRecorte = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
        try {
            FileOutputStream out = new FileOutputStream(mRutaImagen);
            bmpRecorte.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra("image-path", mRutaImagen));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * La imagen ajustada a la vista y el rectangulo de recorte, en pixeles de la imagen.
     */
    static class VistaRecorte extends View {

        private Bitmap mBitmap;
        private int mAspectX;
        private int mAspectY;
        Rect mRecorte;
        private RectF mDestino = new RectF();
        private float mEscala = 1;
        private float mInicioX;
        private float mInicioY;
        private Paint mPincel = new Paint();

        VistaRecorte(Context context, Bitmap bitmap, int aspectX, int aspectY) {
            super(context);
            mBitmap = bitmap;
            mAspectX = aspectX;
            mAspectY = aspectY;
            mRecorte = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            mPincel.setStyle(Paint.Style.STROKE);
            mPincel.setStrokeWidth(3);
            mPincel.setColor(Color.RED);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mEscala = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
            float fAncho = mBitmap.getWidth() * mEscala;
            float fAlto = mBitmap.getHeight() * mEscala;
            mDestino.set((w - fAncho) / 2, (h - fAlto) / 2, (w + fAncho) / 2, (h + fAlto) / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, null, mDestino, null);
            canvas.drawRect(mDestino.left + mRecorte.left * mEscala, mDestino.top + mRecorte.top * mEscala,
                    mDestino.left + mRecorte.right * mEscala, mDestino.top + mRecorte.bottom * mEscala, mPincel);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            //Punto del dedo en pixeles de la imagen
            float fX = Math.max(0, Math.min(mBitmap.getWidth(), (event.getX() - mDestino.left) / mEscala));
            float fY = Math.max(0, Math.min(mBitmap.getHeight(), (event.getY() - mDestino.top) / mEscala));

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mInicioX = fX;
                mInicioY = fY;
            } else {
                int iAncho = (int) Math.abs(fX - mInicioX);
                int iAlto = (int) Math.abs(fY - mInicioY);
                if (mAspectX > 0 && mAspectY > 0) {
                    iAlto = iAncho * mAspectY / mAspectX;
                }
                int iIzquierda = (int) Math.min(fX, mInicioX);
                int iArriba = (int) (fY < mInicioY ? mInicioY - iAlto : mInicioY);
                Rect rNuevo = new Rect(iIzquierda, Math.max(0, iArriba), iIzquierda + iAncho,
                        Math.min(mBitmap.getHeight(), Math.max(0, iArriba) + iAlto));
                //Un toque sin arrastrar deja el rectangulo como estaba
                if (rNuevo.width() > 0 && rNuevo.height() > 0) {
                    mRecorte = rNuevo;
                    invalidate();
                }
            }
            return true;
        }
    }
}
