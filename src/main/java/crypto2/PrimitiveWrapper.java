package crypto2;

import com.google.crypto.tink.internal.PrimitiveSet;

import java.security.GeneralSecurityException;

/** Wraps a set of primitives of type B into a single primitive of type P. */
public interface PrimitiveWrapper<B, P> {
  /** Returns class object for the class of P. */
  public Class<P> getPrimitiveClass();
  /** Returns class object for the class of B. */
  public Class<B> getInputClass();
  /** Takes a primitive set {@code PrimitiveSet<B>} and returns P. */
  public P wrap(PrimitiveSet<B> primitives) throws GeneralSecurityException;
}
