/*
 * Adds nothing to FileProvider; all file-sharing behaviour is inherited.
 */
package app.bralevik.newmapsapp;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider{
}
