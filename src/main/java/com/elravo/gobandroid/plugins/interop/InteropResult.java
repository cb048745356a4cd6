/*
 * Flat, public-field form of Result<String, Error> for crossing the bridge, with isOk choosing
 * which fields count: ok on success, errCode and errDesc on failure. fromResult and toResult
 * convert in both directions, and toString renders, for example, Err(1002:Handler not found.) or
 * Ok(null).
 */
package com.elravo.gobandroid.plugins.interop;

@SuppressWarnings("WeakerAccess")
public final class InteropResult {
    /**
     * Fields not selected by isOk keep their defaults, 0 or null, after Ok or Err.
     */
    public boolean isOk;
    public String ok;
    public int errCode;
    public String errDesc;

    static InteropResult Ok(String ok) {
        InteropResult ir = new InteropResult();
        ir.isOk = true;
        ir.ok = ok;
        return ir;
    }

    static InteropResult Err(int code, String desc) {
        InteropResult ir = new InteropResult();
        ir.isOk = false;
        ir.errCode = code;
        ir.errDesc = desc;
        return ir;
    }

    static InteropResult fromResult(Result<String, Error> result) {
        if (result.isOk()) {
            return InteropResult.Ok(result.getOk());
        } else {
            return InteropResult.Err(result.getErr().code, result.getErr().description);
        }
    }

    Result<String, Error> toResult() {
        if (isOk) {
            return Result.Ok(ok);
        } else {
            return Result.Err(new Error(errCode, errDesc));
        }
    }

    @Override
    public String toString() {
        if (isOk) {
            return String.format("Ok(%s)", ok);
        } else {
            return String.format("Err(%d:%s)", errCode, errDesc);
        }
    }
}
