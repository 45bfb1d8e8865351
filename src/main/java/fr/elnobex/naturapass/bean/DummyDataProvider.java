/*
 * Supplies a fixed, in-memory set of sample profiles and graves through one lazily created
 * instance. The first getInstance call builds the object, and its constructor fills both lists;
 * each later call returns the same object and so the same lists. Callers receive the live lists,
 * so any change one caller makes is seen by every other caller for as long as the instance lives.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class DummyDataProvider {

    private static DummyDataProvider instance;
    private ArrayList<DefuntProfil> defuntProfils = new ArrayList<>();
    private ArrayList<Sepulture> sepultures = new ArrayList<>();

    /**
     * At this point the field initializers have just created both lists empty, so both checks pass
     * and each list is filled exactly once per instance.
     */
    private DummyDataProvider() {
        if (defuntProfils.size() == 0) {
            initDefuntData();
        }
        if (sepultures.size() == 0) {
            initSepultureData();
        }
    }

    /**
     * Builds the instance on the first call only and returns the stored one afterwards; the check
     * and the assignment are not synchronized.
     */
    public static DummyDataProvider getInstance() {
        if (instance == null) {
            instance = new DummyDataProvider();
        }
        return instance;
    }

    public ArrayList<DefuntProfil> getDefuntProfils() {
        return defuntProfils;
    }

    public ArrayList<Sepulture> getSepultures() {
        return sepultures;
    }

    /**
     * Builds four profiles with ids "1" to "4" and civility alternating 0, 1, 0, 1. Dates are ISO
     * 8601 strings with a +02:00 offset. Coordinates are latitude and longitude in degrees, a few
     * thousandths of a degree apart, with the first two profiles at the same point.
     */
    private void initDefuntData() {
        DefuntProfil defuntPhil = new DefuntProfil();
        defuntPhil.setId("1");
        defuntPhil.setFirstName("Phil");
        defuntPhil.setLastName("Coline");
        defuntPhil.setCivility(0);
        defuntPhil.setDob("1960-10-16T07:07:31+02:00");
        defuntPhil.setDod("2017-10-16T07:07:31+02:00");
        defuntPhil.setDeathCity("Paris");
        defuntPhil.setCemetery("Cimetière Père Lachaise");
        defuntPhil.setCemeteryAddress("1 rue de l'Exemple\nVille Exemple ");
        defuntPhil.setLat(48.8588589);
        defuntPhil.setLon(2.3470599);
        defuntPhil.setMaidenName("Née Merle");
        defuntProfils.add(defuntPhil);

        DefuntProfil defuntCeline = new DefuntProfil();
        defuntCeline.setId("2");
        defuntCeline.setFirstName("Celine");
        defuntCeline.setLastName("Dion");
        defuntCeline.setMaidenName("Née Merle");
        defuntCeline.setCivility(1);
        defuntCeline.setDob("1950-10-16T07:07:31+02:00");
        defuntCeline.setDod("2016-11-16T07:07:31+02:00");
        defuntCeline.setDeathCity("Paris");
        defuntCeline.setCemetery("Cimetière Père Lachaise");
        defuntCeline.setCemeteryAddress("1 rue de l'Exemple\nVille Exemple ");
        defuntCeline.setLat(48.8588589);
        defuntCeline.setLon(2.3470599);
        defuntProfils.add(defuntCeline);

        DefuntProfil defuntJosepth = new DefuntProfil();
        defuntJosepth.setId("3");
        defuntJosepth.setFirstName("Josepth");
        defuntJosepth.setLastName("Anton");
        defuntJosepth.setMaidenName("Née Merle");
        defuntJosepth.setCivility(0);
        defuntJosepth.setDob("1950-10-13T07:07:31+02:00");
        defuntJosepth.setDod("2015-10-16T07:07:31+02:00");
        defuntJosepth.setDeathCity("Paris");
        defuntJosepth.setCemetery("Cimetière d’Auteuil");
        defuntJosepth.setCemeteryAddress("1 rue de l'Exemple\nVille Exemple ");
        defuntJosepth.setLat(48.860858900000004);
        defuntJosepth.setLon(2.3480599);
        defuntProfils.add(defuntJosepth);

        DefuntProfil defuntJenemy = new DefuntProfil();
        defuntJenemy.setId("4");
        defuntJenemy.setFirstName("Jenemy");
        defuntJenemy.setLastName("Francois");
        defuntJenemy.setMaidenName("Née Merle");
        defuntJenemy.setCivility(1);
        defuntJenemy.setDob("1940-10-10T07:07:31+02:00");
        defuntJenemy.setDod("2015-10-11T07:07:31+02:00");
        defuntJenemy.setDeathCity("Paris");
        defuntJenemy.setCemetery("Cimetière de Passy");
        defuntJenemy.setCemeteryAddress("1 rue de l'Exemple\nVille Exemple ");
        defuntJenemy.setLat(48.8628589);
        defuntJenemy.setLon(2.3490599);
        defuntProfils.add(defuntJenemy);
    }

    /**
     * Builds two graves. The defunts strings list profile ids from initDefuntData: "1,2" covers
     * the first two profiles and "3" the third, and each grave's cemetery name matches the name
     * given to those profiles. The fourth profile has no grave here. The grave ids "5" and "2" sit
     * in a separate list from the profile ids.
     */
    private void initSepultureData() {
        Sepulture sepulture1 = new Sepulture();
        sepulture1.setId("5");
        sepulture1.setCemetery("Cimetière Père Lachaise");
        sepulture1.setCemeteryId("0");
        sepulture1.setLat(48.8648589);
        sepulture1.setLon(2.3530599);
        sepulture1.setDefunts("1,2");
        sepultures.add(sepulture1);

        Sepulture sepulture2 = new Sepulture();
        sepulture2.setId("2");
        sepulture2.setCemeteryId("1");
        sepulture2.setCemetery("Cimetière d’Auteuil");
        sepulture2.setLat(48.8628589);
        sepulture2.setLon(2.3510599);
        sepulture2.setDefunts("3");
        sepultures.add(sepulture2);
    }
}
