package image.jqgif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Stand-in for the GIF view library that can't be had here: decodes the GIF from the stream
 * with android.graphics.Movie and draws its frames, scaled to the view.
 */
public class SampleView extends View {

    private final Movie movie;
    private long inicio;

    public SampleView(Context context, InputStream is) {
        super(context);
        movie = Movie.decodeStream(is);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        long ahora = SystemClock.uptimeMillis();
        if (inicio == 0) {
            inicio = ahora;
        }
        int duracion = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((ahora - inicio) % duracion));
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        invalidate();
    }
}
