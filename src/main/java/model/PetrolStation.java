/*
 * A plain holder with public mutable fields for one station. It is filled after the empty
 * constructor or in full by the 32-parameter constructor, whose parameters follow the field order.
 */
package model;

/** A row of petrol_stations. */
public class PetrolStation {
    public long id;
    public String name;
    public String brand;
    public String brandName;
    public int emitent;
    public String region;
    public String azs;
    public String address;
    public String hwName;
    public int hwKm;
    /**
     * Several int fields declared on one line; each holds an int, not a boolean.
     */
    public int isTO, isTransit, isCafe, isHotel, isWash, isShop, isWheels;
    public int gasDT, gas80, gas92, gas95, gas98, gasGas;
    public String currency;
    /**
     * lat and lon are doubles, kept as given with no range check.
     */
    public double lat;
    public double lon;
    public String telnum;
    public String workHours;
    /**
     * A float, unlike the double coordinates.
     */
    public float rating;
    public int reviewNum;
    public int state;
    public int lastDist;

    public PetrolStation() {
    }

    /**
     * The parameters run in field order; the long runs of ints mean that swapping two of them
     * still compiles, so keep calls in order.
     */
    public PetrolStation(long id, String name, String brand, String brandName, int emitent, String region,
                         String azs, String address, String hwName, int hwKm, int isTO, int isTransit,
                         int isCafe, int isHotel, int isWash, int isShop, int isWheels, int gasDT,
                         int gas80, int gas92, int gas95, int gas98, int gasGas, String currency,
                         double lat, double lon, String telnum, String workHours, float rating,
                         int reviewNum, int state, int lastDist) {
        this.id = id;
        this.name = name;
        this.brand = brand;
        this.brandName = brandName;
        this.emitent = emitent;
        this.region = region;
        this.azs = azs;
        this.address = address;
        this.hwName = hwName;
        this.hwKm = hwKm;
        this.isTO = isTO;
        this.isTransit = isTransit;
        this.isCafe = isCafe;
        this.isHotel = isHotel;
        this.isWash = isWash;
        this.isShop = isShop;
        this.isWheels = isWheels;
        this.gasDT = gasDT;
        this.gas80 = gas80;
        this.gas92 = gas92;
        this.gas95 = gas95;
        this.gas98 = gas98;
        this.gasGas = gasGas;
        this.currency = currency;
        this.lat = lat;
        this.lon = lon;
        this.telnum = telnum;
        this.workHours = workHours;
        this.rating = rating;
        this.reviewNum = reviewNum;
        this.state = state;
        this.lastDist = lastDist;
    }
}
