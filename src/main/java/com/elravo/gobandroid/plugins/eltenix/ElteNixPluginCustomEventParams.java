/*
 * Collects typed key-value parameters for a custom analytics event into one CustomEventParams
 * instance and hands it back. Each public adder and the getter pass a fixed operation code and
 * their arguments through invoke to dispatch. Dispatch picks a case from the remainder of that
 * code modulo a value derived from SeedSourceA's seed, then casts the arguments and writes them
 * into the shared instance.
 */
package com.elravo.gobandroid.plugins.eltenix;

import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;

import seeds.SeedSourceA;

public class ElteNixPluginCustomEventParams {
	
	/**
	 * Created once per wrapper and mutated by every put case, so parameters accumulate across
	 * calls.
	 */
	private CustomEventParams customEventParams = new CustomEventParams();
	
	public void AddParamString(String key, String value) {
		invoke(325576, key, value);
	}

	public void AddParamInt(String key, int value) {
		invoke(144005, key, value);
	}

	public void AddParamLong(String key, long value) {
		invoke(162789, key, value);
	}

	public void AddParamDouble(String key, double value) {
		invoke(432010, key, value);
	}

	public CustomEventParams GetCustomEventParams() {
		return (CustomEventParams) invoke(538451);
	}

    public Object invoke(int operation, Object... args) {
        return dispatch(operation, args);
    }

    private Object dispatch(int operation, Object... args) {
        Object result = null;
        // The operation code is reduced by a modulus computed at runtime
        switch (operation % (0xcdf99bbf ^ SeedSourceA.getSeed())) {
		case 4: {
            String key = (String) args[0];
            String value = (String) args[1];

            this.customEventParams.putString(key, value);
            break;
        }
		case 2: {
			String key = (String) args[0];
            int value = (Integer) args[1];

            this.customEventParams.putInteger(key, value);
            break;
		}
        case 3:
            {
            String key = (String) args[0];
            long value = (Long) args[1];

            this.customEventParams.putLong(key, value);
            break;
        }
            case 1:
                {
                    String key = (String) args[0];
                    double value = (Double) args[1];
                    this.customEventParams.putDouble(key, value);
                    break;
                }
            case 5:
                result = this.customEventParams;
                break;
            // Any remainder outside one to five yields null, so the getter would then return null
            // rather than the collected parameters.
            default:
                return null;
        }
        return result;
    }

}
