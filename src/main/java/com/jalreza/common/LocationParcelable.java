/*
 * Wraps a Location so it can be passed in a Parcel. writeToParcel stores it with writeValue, and
 * CREATOR reads it back with Location's class loader.
 */
package com.jalreza.common;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationParcelable implements Parcelable
{
	public LocationParcelable()
	{
		// noop.
	}

	public LocationParcelable(final Location location)
	{
		this.location = location;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(final Parcel parcel, final int flags)
	{
		parcel.writeValue(this.location);
	}

	public Location location;

	public static final Parcelable.Creator<LocationParcelable> CREATOR =
		new Parcelable.Creator<LocationParcelable>() {
			public LocationParcelable createFromParcel(final Parcel parcel) {
				final LocationParcelable l = new LocationParcelable();
				// readValue needs Location's class loader to rebuild the object. A null location
				// written out comes back as null.
				l.location = (Location) parcel.readValue(Location.class.getClassLoader());
				return l;
			}

			public LocationParcelable[] newArray(final int length) {
				return new LocationParcelable[length];
			}
		};
}
