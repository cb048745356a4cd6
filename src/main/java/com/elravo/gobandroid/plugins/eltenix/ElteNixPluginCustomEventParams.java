package com.elravo.gobandroid.plugins.eltenix;

import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;

import seeds.SeedSourceA;

public class ElteNixPluginCustomEventParams {
	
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

    public Object invoke(int anInt, Object... responses) {
        return dispatch(anInt, (Object[]) responses);
    }

    /**
     * Every operation returns null except case 5, which returns the live params object rather than
     * a copy, so later Add calls still change what callers hold.
     */
    private Object dispatch(int anInt, Object... responses) {
        Object localObjectSubClass = null;
        // The operation code is reduced by a modulus computed at runtime
        switch (anInt % (0xcdf99bbf ^ SeedSourceA.getSeed())) {
		case 4: {
            String key = (java.lang.String) responses[0];
            String value = (java.lang.String) responses[1];

            this.customEventParams.putString(key, value);
            break;
        }
		case 2: {
			String key = (java.lang.String) responses[0];
            // The boxed type must match exactly: a Long here throws ClassCastException, and a null
            // throws NullPointerException on unboxing.
            int value = (java.lang.Integer) responses[1];

            this.customEventParams.putInteger(key, value);
            break;
		}
        case 3:
            {
            String key = (java.lang.String) responses[0];
            long value = (java.lang.Long) responses[1];

            this.customEventParams.putLong(key, value);
            break;
        }
            case 1:
                {
                    String key = (java.lang.String) responses[0];
                    double value = (java.lang.Double) responses[1];
                    this.customEventParams.putDouble(key, value);
                    break;
                }
            case 5:
                localObjectSubClass = this.customEventParams;
                break;
            // Codes matching no case are silently ignored.
            default:
                return null;
        }
        return localObjectSubClass;
    }

}
