// Stand-in for the maker's billing library (de.evlator.libPayment.googlePlay), which is not served
// and whose billing is not rebuilt here. A coupon of the cross-device coupon flow; the app only
// names the type in its callbacks and never starts that flow, so it holds nothing.
package de.evlator.libPayment.googlePlay.model;

public class CrossDeviceCoupon {
}
