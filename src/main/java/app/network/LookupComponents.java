/*
 * Bundles a context holder with the IP source and the IP provider used for lookups. create wraps
 * the config's Context and passes a single IpResolver as both source and provider, so both fields
 * refer to the same object. The three nested interfaces declare no methods and act only as types.
 */
package app.network;

import android.content.Context;

import com.veltavia.sdk.config.VeltaViaConfig;

public final class LookupComponents {
    public final ContextHolder contextHolder;
    public final IpSource ipSource;
    public final IpProvider ipProvider;

    /**
     * The parameters are concrete classes even though the fields are declared as the interfaces.
     */
    public LookupComponents(AndroidContextHolder contextHolder, IpResolver ipSource, IpResolver ipProvider) {
        this.contextHolder = contextHolder;
        this.ipSource = ipSource;
        this.ipProvider = ipProvider;
    }

    public static LookupComponents create(VeltaViaConfig config) {
        IpResolver resolver = new IpResolver();
        return new LookupComponents(new AndroidContextHolder(config.getContext()), resolver, resolver);
    }

    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public interface ContextHolder {
    }

    public interface IpSource {
    }

    public interface IpProvider {
    }

    public static final class AndroidContextHolder implements ContextHolder {
        public final Context context;

        public AndroidContextHolder(Context context) {
            this.context = context;
        }
    }
}
