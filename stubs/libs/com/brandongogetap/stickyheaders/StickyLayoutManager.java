// Stand-in for com.brandongogetap:stickyheaders 0.6 (StickyLayoutManager), which no registry serves.
// A plain LinearLayoutManager: the header items scroll with the list and do not stick.
package com.brandongogetap.stickyheaders;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

public class StickyLayoutManager extends LinearLayoutManager {
    public StickyLayoutManager(Context context, StickyHeaderHandler headerHandler) {
        super(context);
    }

    /** Headers do not stick here, so there is nothing to elevate. */
    public void elevateHeaders(boolean elevateHeaders) {
    }
}
