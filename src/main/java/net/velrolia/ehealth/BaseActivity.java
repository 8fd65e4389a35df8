/*
 * An abstract activity base that hands subclasses the shared ImageLoader instance.
 */
package net.velrolia.ehealth;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Activity {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
}
