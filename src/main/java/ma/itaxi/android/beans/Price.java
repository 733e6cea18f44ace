/*
 * Mutable holder for a trip price: total, driver, office and bunus amounts plus an Estimate. It
 * has no parsing or arithmetic, so nothing keeps total consistent with the other amounts.
 */
package ma.itaxi.android.beans;

public class Price {

	private double total;
	private double driver;
	private double office;
	private double bunus;
	private Estimate estimate;

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getDriver() {
		return driver;
	}

	public void setDriver(double driver) {
		this.driver = driver;
	}

	public double getOffice() {
		return office;
	}

	public void setOffice(double office) {
		this.office = office;
	}

	public double getBunus() {
		return bunus;
	}

	public void setBunus(double bunus) {
		this.bunus = bunus;
	}

	public Estimate getEstimate() {
		return estimate;
	}

	public void setEstimate(Estimate estimate) {
		this.estimate = estimate;
	}

}
