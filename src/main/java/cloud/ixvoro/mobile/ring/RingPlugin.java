package cloud.ixvoro.mobile.ring;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The page's side of the relay rings. MainActivity registers it when R.bool.ixvoro_ring is set. */
@CapacitorPlugin(name = "IxvoroRing")
public class RingPlugin extends Plugin {
}
