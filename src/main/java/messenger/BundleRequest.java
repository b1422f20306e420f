package messenger;

import android.os.Bundle;

/** {@link Request} that receives a {@link Bundle} as the result. */
final class BundleRequest extends Request<Bundle> {

  BundleRequest(int id, int what, Bundle bundle) {
    // The what argument is ignored and 1 is always passed to the superclass.
    super(id, 1, bundle);
  }

  @Override
  final boolean isOneWay() {
    return false;
  }

  @Override
  final void handleResult(Bundle bundle) {
    Bundle bundle2 = bundle.getBundle("data");
    // A reply without a data bundle completes with Bundle.EMPTY, never null.
    complete(bundle2 == null ? Bundle.EMPTY : bundle2);
  }
}
