/*
 * When bound, registers itself as the SSEFiles interface and evaluates a bundled script;
 * getFileExtension asks the content resolver for the URI's MIME type and maps that type to an
 * extension.
 */
package ru.quavorio.sovalite.sovascript.extensions;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.galvevan.sovascript.core.SSExtension;
import com.galvevan.sovascript.util.SSUtils;

import ru.quavorio.sovalite.sovascript.bridge.SSEFiles;

public class FilesExtension extends SSExtension implements SSEFiles {

    @Override
    public void onBind() {
        super.onBind();
        provideInterface("SSEFiles", SSEFiles.class, this);
        evaluate(SSUtils.readAsset(getContext(), "sovascript/ssext_files.js"));
    }

    @Override
    public String getFileExtension(String uri) {
        // Returns null when the MIME map knows no extension for the type.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(getContext().getContentResolver().getType(Uri.parse(uri)));
    }
}
