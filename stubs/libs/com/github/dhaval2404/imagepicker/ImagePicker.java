// Stand-in for com.github.dhaval2404:imagepicker 2.x (ImagePicker), which no registry serves.
// start() hands on to the system's image picker (ACTION_GET_CONTENT, image/*), so the chosen image's Uri
// comes back to the fragment's onActivityResult as Intent.getData(). Crop, compress and size limits are
// accepted and not applied: the image is used as picked.
package com.github.dhaval2404.imagepicker;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class ImagePicker {
    public static final int REQUEST_CODE = 2404;

    public static Builder with(Fragment fragment) {
        return new Builder(fragment);
    }

    public static class Builder {
        private final Fragment fragment;
        private String[] mimeTypes = new String[0];

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder galleryMimeTypes(String[] mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        public Builder crop() {
            return this;
        }

        public Builder compress(int maxSize) {
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            return this;
        }

        public void start() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (mimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            fragment.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
