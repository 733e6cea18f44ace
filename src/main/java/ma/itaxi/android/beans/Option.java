/*
 * Plain holder of option flags with no behaviour beyond get and set; nothing validates or links
 * one flag to another.
 */
package ma.itaxi.android.beans;

/**
 * Nine independent on/off flags. The nine-argument constructor sets them all; the empty one leaves
 * every flag false, so each one has to be turned on through its setter.
 */
public class Option {
	private boolean person;
	private boolean calendar;
	private boolean car;
	private boolean payment;
	private boolean comment;
	private boolean small_bags;
	private boolean big_bags;
	private boolean flight;
	private boolean coupon;

	/**
	 * Every parameter is a boolean, so swapping two arguments at a call site still compiles. The
	 * order is person, calendar, car, payment, comment, small_bags, big_bags, flight, coupon, the
	 * same as the field declarations.
	 */
	public Option(boolean person, boolean calendar, boolean car,
			boolean payment, boolean comment, boolean small_bags,
			boolean big_bags, boolean flight, boolean coupon) {
		super();
		this.person = person;
		this.calendar = calendar;
		this.car = car;
		this.payment = payment;
		this.comment = comment;
		this.small_bags = small_bags;
		this.big_bags = big_bags;
		this.flight = flight;
		this.coupon = coupon;
	}

	/**
	 * Constructor
	 */
	public Option() {

	}

	public boolean isCar() {
		return car;
	}

	public void setCar(boolean car) {
		this.car = car;
	}

	public boolean isPayment() {
		return payment;
	}

	public void setPayment(boolean payment) {
		this.payment = payment;
	}

	public boolean isComment() {
		return comment;
	}

	public void setComment(boolean comment) {
		this.comment = comment;
	}

	/**
	 * The accessor names keep the field underscores, for example isSmall_bags and setBig_bags.
	 */
	public boolean isSmall_bags() {
		return small_bags;
	}

	public void setSmall_bags(boolean small_bags) {
		this.small_bags = small_bags;
	}

	public boolean isBig_bags() {
		return big_bags;
	}

	public void setBig_bags(boolean big_bags) {
		this.big_bags = big_bags;
	}

	public boolean isFlight() {
		return flight;
	}

	public void setFlight(boolean flight) {
		this.flight = flight;
	}

	public boolean isCoupon() {
		return coupon;
	}

	public void setCoupon(boolean coupon) {
		this.coupon = coupon;
	}

	public boolean isPerson() {
		return person;
	}

	public void setPerson(boolean person) {
		this.person = person;
	}

	public boolean isCalendar() {
		return calendar;
	}

	public void setCalendar(boolean calendar) {
		this.calendar = calendar;
	}

}
