package app.auth;

import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;

import util.KeyBuilder;

/**
 * Internal class that keeps a secret temporarily in encrypted memory and wipes it after a configured timeout
 */
public class SecureKeyCache {

    private static byte[] sealedData = null;
    private static SecureKeyCache.ExpiryWatcher expiryThread = null;
    /**
     * Read when an instance is created, that is, when each watcher is built, so a policy change
     * applies to the next watcher.
     */
    private final int timeoutSeconds = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getLockSettings().getTimeoutSeconds();

    private SecureKeyCache() {}

    /**
     * Only flags the watcher as cancelled through the overridden interrupt; the sleeping thread
     * ends within about a second without wiping.
     */
    public static void cancelExpiry() {
        if (SecureKeyCache.expiryThread != null) {
            SecureKeyCache.expiryThread.interrupt();
            SecureKeyCache.expiryThread = null;
        }
    }

    /**
     * Read the secret from the cache, if stored
     * @return The cached secret, or "" if not cached
     */
    public synchronized static String getSecret() {
        // An empty string means nothing is cached, which is indistinguishable from a cached empty
        // secret.
        if(sealedData == null)
            return "";
        String key = KeyBuilder.build("C5E5F216AAF64DD55C58EE0E8A108794",
                "2EB93AD74272F3FF1CFCC3BC567501CC9C03613DBA7CBBE2BC096C1D8B6CF76088CBC6521D49941F8A90F5DA9A94178B34C487B13B24DC427CD12327862A2B49");
        String secret = new String(DeviceCrypto.getInstance().decrypt(sealedData, key, (byte) 3));
        return secret;
    }

    /**
     * Check if there is a secret already stored
     * @return Whether there is a secret cached
     */
    public synchronized static boolean hasSecret() {
        return sealedData != null;
    }

    /**
     * In case there is a secret already stored, sets the expiry time to the policy
     */
    public synchronized static void startExpiry() {
        // Starts a watcher only when caching is enabled and a secret is held. A live watcher is
        // touched instead, so each call restarts the timeout.
        if (AbstractCustomizationManager.getInstance() != null && AbstractCustomizationManager.getActiveProfile().getActivationSettings().getLockSettings().isEnabled() && sealedData != null) {
            if (SecureKeyCache.expiryThread == null || !SecureKeyCache.expiryThread.isAlive()) {
                SecureKeyCache.expiryThread = new SecureKeyCache().new ExpiryWatcher();
                SecureKeyCache.expiryThread.start();
            } else {
                SecureKeyCache.expiryThread.touch();
            }
        }
    }

    /**
     * Wipe the secret from the cache
     */
    public synchronized static void wipe() {
        // Bytes are zeroed before the reference is dropped. The watcher is cancelled and its
        // reference cleared.
        if (sealedData != null) {
            for (int i = 0; i < sealedData.length; i++)
                sealedData[i] = 0;
            sealedData = null;
            cancelExpiry();
        }
    }

    /**
     * Store the secret in the cache
     * @param secret The secret to keep
     */
    public synchronized static void store(String secret) {
        // A null secret is stored as the empty string.
        if (secret == null)
            secret = "";
        // With caching disabled, nothing is stored and any earlier sealed data stays as it is.
        if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().getLockSettings().isEnabled()) {
            String key = KeyBuilder.build("C5E5F216AAF64DD55C58EE0E8A108794",
                    "2EB93AD74272F3FF1CFCC3BC567501CC9C03613DBA7CBBE2BC096C1D8B6CF76088CBC6521D49941F8A90F5DA9A94178B34C487B13B24DC427CD12327862A2B49");
            sealedData = DeviceCrypto.getInstance().encrypt(secret.getBytes(), key, (byte) 3);
            startExpiry();
        }
    }

    /**
     * Polls once per second and wipes the cache when timeoutSeconds pass without a touch, unless
     * it has been cancelled.
     */
    private final class ExpiryWatcher extends Thread {
        private volatile boolean cancelled = false;
        private volatile long lastTouch;

        public ExpiryWatcher() {
            touch();
        }

        public void run() {
            while (true) {
                if ((System.currentTimeMillis() - lastTouch) / 1000 >= timeoutSeconds)
                    break;
                if (cancelled)
                    return;
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // Reached only if the thread is interrupted by something other than the
                    // overridden interrupt method.
                    if (!cancelled)
                        SecureKeyCache.wipe();
                    return;
                }
            }
            if (!cancelled)
                SecureKeyCache.wipe();
        }

        public void touch() {
            lastTouch = System.currentTimeMillis();
        }

        @Override
        public void interrupt() {
            cancelled = true;
        }
    }

    // The names the flow manager and the steps use.

    public static void clear() {
        wipe();
    }

    public static void release() {
        cancelExpiry();
    }

    public static void touch() {
        startExpiry();
    }

    public static boolean isStored() {
        return hasSecret();
    }
}
