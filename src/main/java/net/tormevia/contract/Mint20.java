/*
 * Mint variant whose reward rate is 20% of locked supply per year.
 */
package net.tormevia.contract;

public class Mint20 extends Mint {
	
	@Override
	double getPercentInYear() {
		return 20d;
	}
	
}
