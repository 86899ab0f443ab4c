// Replaces the zguop banner's HolderCreator: makes the view of one page (Java, so implementers may type the item as Any or Any?).
package com.to.aboomy.banner;

import android.content.Context;
import android.view.View;

public interface HolderCreator {
    View createView(Context context, int index, Object o);
}
