/*
 * Decides whether the device lies inside any authorized zone, and install sets it as the shared
 * geolocation manager. computeResult takes one location fix, rejects it when it is too imprecise,
 * then tests it against rectangular bounds built from the zones; isAvailable only reports whether
 * location is enabled.
 */
package device;

import android.content.Context;

import com.cyvevex.obneza.sdk.utils.geolocation.GeolocationHelper;
import com.cyvevex.obneza.sdk.utils.geolocation.GeolocationSDKException;
import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;

import app.geo.AuthorizedZone;
import geo.GeoBounds;
import geo.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the Geolocation Manager.
 * Serves to compute whether the device is in a given geofence or not.
 */
public class GeofenceChecker extends AbstractGeolocationManager {

	private final Context context;
	
	public GeofenceChecker( Context context ) {
		this.context = context;
	}
	
	@Override
	protected boolean computeResult(int timeout, int accuracy,
			List<AuthorizedZone> boundsList) throws GeolocationSDKException {
		
		GeoPoint currentLoc = GeolocationHelper.acquireLocation( timeout, context, accuracy );
		// A fix whose reported accuracy value is above the requested one fails outright, so 80
		// against a requested 50 gives false without checking any zone.
		if( currentLoc.getAccuracy() > accuracy )
			return false;
		
		ArrayList<GeoBounds> bounds = new ArrayList<GeoBounds>();
		
		for( AuthorizedZone lp : boundsList )
			bounds.add( new GeoBounds( lp.getNorth(), lp.getWest(), lp.getSouth(), lp.getEast() ) );
		
		return GeolocationHelper.isInAnyBounds( currentLoc, bounds );
	}

    @Override
    protected boolean isAvailable()
    {
        try {
            return com.cyvevex.obneza.sdk.utils.geolocation.GeolocationHelper.isLocationEnabled(this.context);
        }
        catch (Exception e) {
            // Any failure while checking counts as unavailable.
            return false;
        }
    }

	public static void install( Context context ) {
		AbstractGeolocationManager.instance = new GeofenceChecker( context );
	}

}
