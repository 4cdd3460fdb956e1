// Stand-in for com.brandongogetap:stickyheaders 0.6 (exposed.StickyHeaderHandler), which no registry serves.
package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

public interface StickyHeaderHandler {
    List<?> getAdapterData();
}
