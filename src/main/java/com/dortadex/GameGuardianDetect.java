/*
 * Scans installed applications for a package matching several fingerprints and calls
 * detectLocationFunc on the first match. detectGameGuardianPackage lists every installed
 * application, reloads each with signatures and requested permissions, then applies filters from
 * cheapest to costliest: not a system app and outside "com.android" names, a certificate hash
 * equal to GameGuardianHash, a requested permission containing GameGuardianSUPermission, and a
 * byte search inside the APK's classes.dex. The scan runs either on a new thread or on the
 * caller's thread; the synchronous path also hands the activity to TamperActions first.
 */
package com.dortadex;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameGuardianDetect
{
    /**
     * Parsed with Integer.parseInt and compared to Signature.hashCode, so it must stay a valid
     * decimal int string.
     */
    static final String GameGuardianHash = "-672009692";
    /**
     * Only its first two characters are compared by checkVersionString.
     */
    static final String GameGuardianVersion = "73";
    static final String GameGuardianSUPermission = "ACCESS_SUPERUSER";
    /**
     * Only the characters at indexes 0 to 4, 7 and 8 are matched against raw classes.dex bytes,
     * each char compared with a signed byte.
     */
    static final String GameGuardianUniqueString = "catch  me  if  you  can";

	/**
	 * Supplies the PackageManager used by the scan; it must be non-null before either detect
	 * method runs.
	 */
	Activity parentActivity = null;

	public GameGuardianDetect(Activity parentActivity)
    {
		this.parentActivity = parentActivity;
	}

    // pkg->installed from non-system partition
    // pkg->signed with specific certificate hash
    // pkg->requested permission to access root
    // extract classes.dex from apk and search specific byte pattern 
    private boolean filterPackageName(PackageInfo p, ApplicationInfo localApplicationInfo )
    {
        // Keeps a package only if FLAG_SYSTEM is clear and "com.android" appears nowhere in its
        // name, so a user-installed "com.android.foo" is still skipped.
        if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                (localApplicationInfo.packageName.indexOf("com.android") == -1))
            return true;
        else
            return false;
    }

    private boolean checkSignatureHash(PackageInfo p)
    {
            // The array is filled because the caller asked for GET_SIGNATURES; one matching
            // signature is enough.
            for (Signature sign: p.signatures)
            {
                if (sign.hashCode() == Integer.parseInt(GameGuardianHash))
                    return true;
            }

        return false;
    }

    private boolean checkVersionString(PackageInfo p)
    {
        // The length check comes first so charAt(1) cannot run past a one-character version name.
        if (p.versionName.length() >= 2 &&
                p.versionName.charAt(0) == GameGuardianVersion.charAt(0) &&
                p.versionName.charAt(1) == GameGuardianVersion.charAt(1))
            return true;
        return false;
    }

    private boolean checkForSuperUserPermission(PackageInfo p )
    {
        // The platform leaves this array null for a package that requests no permissions.
        if (p.requestedPermissions == null)
            return false;

        for (String permission : p.requestedPermissions)
        {
            // A substring test, so any fully qualified permission name containing the constant
            // matches.
            if (permission.indexOf(GameGuardianSUPermission) != -1)
                return true;
        }

        return false;
    }

    private boolean unzipApk(PackageInfo p)
    {
        FileInputStream fin = null;
        BufferedInputStream bin = null;
        ZipInputStream zin = null;
        try
        {
            // sourceDir is the installed APK path, read here as a zip archive.
            fin = new FileInputStream(p.applicationInfo.sourceDir);
            bin = new BufferedInputStream(fin);
            zin = new ZipInputStream(bin);
            ZipEntry ze = null;
            byte[] buffer = new byte[4096];
            // Entries are walked in archive order until the one named exactly "classes.dex"; the
            // break after its scan ends the walk.
            while ((ze = zin.getNextEntry()) != null)
            {
                if (ze.getName().equals("classes.dex"))
                {
                    // Each read puts up to 4096 decompressed bytes of the current entry into the
                    // buffer.
                    while (zin.read(buffer) != -1)
                    {
                        // search specific pattern;
                        // you should choose specific patterns related to anti-tamper protection
                        // make sure your pattern can't be found in normal case
                        for (int j = 0; j < buffer.length - GameGuardianUniqueString.length(); j++)
                        {
                            if (buffer[j] == GameGuardianUniqueString.charAt(0) &&
                               buffer[j + 1] == GameGuardianUniqueString.charAt(1) &&
                               buffer[j + 2] == GameGuardianUniqueString.charAt(2) &&
                               buffer[j + 3] == GameGuardianUniqueString.charAt(3) &&
                               buffer[j + 4] == GameGuardianUniqueString.charAt(4) &&
                               buffer[j + 7] == GameGuardianUniqueString.charAt(7) &&
                               buffer[j + 8] == GameGuardianUniqueString.charAt(8))
                            {
                                // Closed here because returning skips the close after the loop.
                                zin.close();
                                return true;
                            }
                        }
                    }
                    break;
                }
            }
            zin.close();
        }
        catch (IOException e)
        {
        }

        // Reached when no window matched or an IOException was caught, so an unreadable APK counts
        // as no match.
        return false;
    }

	private boolean detectGameGuardianPackage()
    {
		final PackageManager p_manager = parentActivity.getPackageManager();
		// This list only supplies package names; signatures and permissions are fetched per
		// package below.
		List<ApplicationInfo> localList = p_manager.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo localApplicationInfo : localList)
        {
			PackageInfo p_info_signature;
			try
            {
                // Both flags are combined so one lookup fills signatures and requestedPermissions
                // for the whole check chain.
                p_info_signature = p_manager.getPackageInfo(localApplicationInfo.packageName,
                        PackageManager.GET_SIGNATURES |
                        PackageManager.GET_PERMISSIONS);

                // The in-memory checks come first so the APK is opened only for packages that pass
                // all three.
                if (filterPackageName(p_info_signature, localApplicationInfo))
                {
                    if (checkSignatureHash(p_info_signature))
                    {
                        if (checkForSuperUserPermission(p_info_signature))
                        {
                            if (unzipApk(p_info_signature))
                                return true;
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
				// A package removed between listing and lookup throws NameNotFoundException and is
				// skipped.
				continue;
			}
		}
		return false;
	}


	/**
	 * Called by both detect methods, and only after a package passed all four checks.
	 */
	public void detectLocationFunc()
    {
        // gameguardian's package is found if this function is called,
        // you should send result to server here.
	}



	/**
	 * detectLocationFunc runs on the new thread, not the caller's; this path does not call
	 * initTamperActions.
	 */
	public void detectGameGuardianPackageAsynchronous()
	{
		new Thread(()->{
			if (detectGameGuardianPackage())
				detectLocationFunc();
		}).start();
	}

	/**
	 * Stores the activity in TamperActions before scanning, so breakLifecycleMethods can use it;
	 * the scan blocks the calling thread.
	 */
	public void detectGameGuardianPackageSynchronous()
    {
		TamperActions.initTamperActions(parentActivity);
		if (detectGameGuardianPackage())
			detectLocationFunc();
	}
}
