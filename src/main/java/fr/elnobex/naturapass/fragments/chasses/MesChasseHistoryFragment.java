package fr.elnobex.naturapass.fragments.chasses;

/**
 * The past agendas of the user (history tab of the agenda lists): the screen of
 * MesChasseFragment, read-only, on the ended agendas.
 */
public class MesChasseHistoryFragment extends MesChasseFragment {

    /**
     * Set in the constructor, so every lifecycle callback of MesChasseFragment already sees
     * history mode.
     */
    public MesChasseHistoryFragment() {
        isHistory = true;
    }
}
