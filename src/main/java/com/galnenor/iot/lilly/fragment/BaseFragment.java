/*
 * Gives every screen fragment two shared abilities: a route back to the host activity for sending
 * tagged bundles, and a single call that checks a permission and starts the request if needed.
 * Callers proceed at once on a true return. On a false return they wait for
 * onRequestPermissionsResult with the same requestCode. Subclasses receive host data only through
 * the three callbacks they override.
 */
package com.galnenor.iot.lilly.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.galnenor.iot.lilly.BundleResultListener;

/**
 * Base fragment. It reaches its host activity as a BundleResultListener, asks for permissions on
 * its own behalf, and receives the host's tagged bundles through the BundleResultListener
 * callbacks, which are empty so subclasses override only the ones they need.
 */
public abstract class BaseFragment extends Fragment implements BundleResultListener {

    /**
     * The attached activity as a BundleResultListener (every activity does so through
     * BaseActivity); null while the fragment is not attached.
     */
    protected BundleResultListener getListener() {
        return (BundleResultListener) getActivity();
    }

    /**
     * Returns true when the permission is already held or the device is below API 23. Otherwise it
     * requests the permission, with fine location added to a coarse request, and returns false;
     * the outcome arrives in this fragment's onRequestPermissionsResult.
     */
    protected boolean requestPermissionIfNeeded(int requestCode, String permission) {
        // Below API 23 permissions are granted at install, so there is nothing to ask at run time.
        if (Build.VERSION.SDK_INT >= 23) {
            if (requireContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (permission.equals(ACCESS_COARSE_LOCATION)) {
                    // Coarse location is requested together with fine so one dialog covers both;
                    // only the coarse permission is checked beforehand.
                    requestPermissions(new String[]{permission, ACCESS_FINE_LOCATION}, requestCode);
                } else {
                    requestPermissions(new String[]{permission}, requestCode);
                }
                // False does not mean denied; the request is still pending and its answer arrives
                // later.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDataLoaded(int tag, Bundle data) {
    }

    @Override
    public void onDataUpdated(int tag, Bundle data) {
    }

    @Override
    public void onDataFailed(int tag, Bundle data) {
    }
}
