/*
 * Checks that DefuntProfil and AvisDeces points survive a Bundle round trip through a Parcel and
 * come back as BaseMapPoint with the same id, latitude and longitude.
 */
package fr.elnobex.naturapass.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Map points handed on in a Bundle, as a screen's arguments and saved state are, written to a Parcel and read back. */
@RunWith(RobolectricTestRunner.class)
public class MapPointParcelTest {

    /**
     * Writes the Bundle to a fresh Parcel and rewinds to position 0 so reading starts at its
     * beginning. It reads with this class's loader so the app's Parcelable classes can be created,
     * and recycles the Parcel before returning.
     */
    private static BaseMapPoint throughAParcel(Parcelable point) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("point", point);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(MapPointParcelTest.class.getClassLoader());
        parcel.recycle();
        return read.getParcelable("point");
    }

    @Test
    public void aDeceasedsProfileAndADeathNoticeKeepTheirIdAndPlace() {
        DefuntProfil profil = new DefuntProfil();
        profil.setId("12");
        profil.setLat(45.76);
        profil.setLon(4.83);
        AvisDeces avis = new AvisDeces();
        avis.setId("34");
        avis.setLat(43.3);
        avis.setLon(5.37);

        BaseMapPoint readProfil = throughAParcel(profil);
        assertEquals("12", readProfil.getId());
        // Delta 0: each double must come back exactly, e.g. 45.76 itself.
        assertEquals(45.76, readProfil.getLat(), 0);
        assertEquals(4.83, readProfil.getLon(), 0);
        BaseMapPoint readAvis = throughAParcel(avis);
        assertEquals("34", readAvis.getId());
        assertEquals(43.3, readAvis.getLat(), 0);
        assertEquals(5.37, readAvis.getLon(), 0);
    }
}
