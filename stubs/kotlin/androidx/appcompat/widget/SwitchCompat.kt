// Stand-in for androidx.appcompat.widget.SwitchCompat (Google's Maven is out of reach here):
// a plain platform Switch under the AppCompat name.
package androidx.appcompat.widget

import android.content.Context
import android.widget.Switch

open class SwitchCompat(context: Context) : Switch(context)
