package ru.quavorio.sovalite.view.drawable;

import android.graphics.Rect;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An animated sticker: a Lottie JSON file drawn to fit width x height. Parsing and rendering are
 * handed to the Lottie library (in place of the native rlottie renderer). The two flags are the
 * renderer's options and have no effect here.
 */
public class RLottieDrawable extends LottieDrawable {

    public RLottieDrawable(File file, int width, int height, boolean option1, boolean option2) {
        try (InputStream in = new FileInputStream(file)) {
            LottieComposition composition = LottieCompositionFactory.fromJsonInputStreamSync(in, file.getName()).getValue();
            if (composition != null) {
                setComposition(composition);
                Rect bounds = composition.getBounds();
                if (bounds.width() > 0 && bounds.height() > 0)
                    setScale(Math.min((float) width / bounds.width(), (float) height / bounds.height()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setLooping(boolean looping) {
        setRepeatCount(looping ? LottieDrawable.INFINITE : 0);
    }
}
