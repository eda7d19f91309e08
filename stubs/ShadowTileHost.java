/*
 * Stand-in for System UI's side of a quick-settings tile under Robolectric: on Android 14 and
 * later startActivityAndCollapse(PendingIntent) reaches the system, which collapses the shade and
 * sends the PendingIntent. Here it just sends it.
 */
package stubs;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowTileHost extends ShadowTileService {

    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }
}
