package fr.elnobex.naturapass.fragments.chasses.livecarte;

import fr.elnobex.naturapass.fragments.BaseFragment;

public class HMapBaseFragment extends BaseFragment {
}
