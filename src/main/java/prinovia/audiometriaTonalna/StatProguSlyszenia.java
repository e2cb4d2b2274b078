/*
 * Holds a grid of hearing-threshold values indexed by frequency, percentile and age, and estimates
 * a threshold at any point by linear interpolation between neighbouring grid values, with linear
 * extrapolation outside the grid. A table is built in one of three ways: from a ready array, as
 * the cell-by-cell mean of two tables sampled at the first table's grid, or from per-age medians,
 * bounds and group sizes turned into a spread that is scaled by one z value per percentile. The
 * public combined table is the mean of the two literal tables. The public high-frequency table is
 * built from medians and bounds, then has its lowest-frequency row refitted in place to follow the
 * combined table. Axis arrays must be ascending and distinct, and stat is laid out
 * [frequency][percentile][age].
 */
package prinovia.audiometriaTonalna;

//Johansson - normy dla mężczyzn i kobiet w podziale na grupy wiekowe, i centyle.

public class StatProguSlyszenia {
    /**
     * Stores the given arrays by reference, without checks. stat must be shaped
     * [czest.length][centyl.length][wiek.length] and each axis must be ascending, because
     * estymujProg indexes and searches them that way.
     */
    protected StatProguSlyszenia(int[] czest, int[] wiek, int[] centyl, double[][][] stat){
        this.czest = czest;
        this.wiek = wiek;
        this.centyl = centyl;
        this.stat = stat;
    }

    //wygeneruj statystykę z dwóch innych
    protected StatProguSlyszenia(StatProguSlyszenia m, StatProguSlyszenia k){
        // The result takes m's axis arrays as its own shared references. k may therefore use a
        // different grid, since it is only sampled through estymujProg at m's grid points.
        czest = m.czest;
        wiek = m.wiek;
        centyl = m.centyl;

        stat = new double[czest.length][][];
        for(int j = 0;j < czest.length;j++){
            stat[j] = new double[centyl.length][];
            for(int i = 0;i < centyl.length;i++){
                stat[j][i] = new double[wiek.length];
                for(int l = 0;l < wiek.length;l++){
                    // Each cell is the plain mean of the two tables at that point. For example, at
                    // 250 Hz, 10th centile and age 25 the two literal tables below give (2.5 +
                    // 5.0)/2 = 3.75. m is queried at its own grid points, so it returns its stored
                    // value up to rounding, while k's value is interpolated or extrapolated if its
                    // grid differs.
                    stat[j][i][l] = m.estymujProg(czest[j], wiek[l], centyl[i])/2 + k.estymujProg(czest[j], wiek[l], centyl[i])/2;
                }
            }
        }

    }
    
    //wygeneruj statystykę z wartości środkowych m, wartości z dla centyli, liczebności grup n oraz dolnych (m1) i górnych (m2) granic
    protected StatProguSlyszenia(int[] czest, int[] wiek, int[] centyl, double[][] m, double[] z, int[] n, double[][] m1, double[][] m2){
        // m, m1 and m2 are indexed [frequency][age], z has one entry per percentile and n has one
        // entry per age. The loops fill stat in the same [frequency][percentile][age] order as the
        // other constructors.
        this.czest = czest;
        this.wiek = wiek;
        this.centyl = centyl;

        stat = new double[czest.length][][];
        for(int j = 0;j < czest.length;j++){
            stat[j] = new double[centyl.length][];
            for(int i = 0;i < centyl.length;i++){
                stat[j][i] = new double[wiek.length];
                for(int l = 0;l < wiek.length;l++){
                    //odchylenie liczone z granicy po stronie danego centyla
                    double odchylenie;
                    // A negative z takes the spread from the lower bound m1, and a zero or
                    // positive z takes it from the upper bound m2. With z = 0 the result equals m
                    // whichever bound is used.
                    if(z[i] < 0){
                        // The gap between median and bound is divided by 1.6449 and multiplied by
                        // the square root of the group size. Example at 8000 Hz, age 15: (16.35 -
                        // 14.36)/1.6449 = 1.2098, and multiplying by sqrt(84) = 9.165 gives
                        // 11.088.
                        odchylenie = Math.sqrt(n[l])*((m[j][l]-m1[j][l])/1.6449);
                    } else {
                        odchylenie = Math.sqrt(n[l])*((m2[j][l]-m[j][l])/1.6449);
                    }
                    // Continuing the example with z = -1.2816 gives 16.35 + 11.088 * (-1.2816) =
                    // 16.35 - 14.21 = 2.14. A group size of 1, as for the last age of the
                    // high-frequency table, leaves the bound gap over 1.6449 unscaled.
                    stat[j][i][l] = m[j][l] + odchylenie * z[i];
                }
            }
        }
    }

    /**
     * Estimates the threshold at any frequency, age and percentile, not only at grid points. For
     * each axis it picks a bracketing pair of grid indices and a weight, then blends the up to
     * eight surrounding cells. An axis with a single point keeps both indices at 0 and its weight
     * at 0, so that axis drops out.
     */
    public double estymujProg(double czest, double wiek, double centyl){
        int indCz1 = 0, indCz2 = 0, indW1 = 0, indW2 = 0, indC1 = 0, indC2 = 0;
        double wspCz = 0, wspW = 0, wspC = 0;

        if(1 < this.czest.length) {
            // Advances the lower index while the next grid value is still below the query,
            // stopping at length-2 so indCz2 stays in range. For example, 750 Hz on the 250..8000
            // grid stops at index 1 (500), since 1000 is not below 750, and gets weight
            // (750-500)/(1000-500) = 0.5. A query equal to grid value g[k] stops at k-1 with
            // weight 1.
            for(;indCz1 < this.czest.length-2 && this.czest[indCz1+1] < czest;indCz1++);
            indCz2 = indCz1+1;
            // The weight is not clamped, so a query below the first grid value gives a negative
            // weight and one above the last gives a weight above 1. Values outside the grid are
            // therefore linear extrapolations from the end pair. The grid difference must be
            // nonzero, so grid values must be distinct.
            wspCz = (czest-this.czest[indCz1])/(this.czest[indCz2]-this.czest[indCz1]);
        } 
        if(1 < this.wiek.length) {
            for(;indW1 < this.wiek.length-2 && this.wiek[indW1+1] < wiek;indW1++);
            indW2 = indW1+1;
            // Example: age 90 on the 25..85 grid stops at index 5 (75) and gives (90-75)/(85-75) =
            // 1.5, extrapolating past 85. Age 15 gives (15-25)/10 = -1.
            wspW = (wiek-this.wiek[indW1])/(this.wiek[indW2]-this.wiek[indW1]);
        }     
        if(1 < this.centyl.length) {
            for(;indC1 < this.centyl.length-2 && this.centyl[indC1+1] < centyl;indC1++);
            indC2 = indC1+1;
            // For the percentile grid 10,25,50,75,90, a query of 40 brackets 25 and 50 with weight
            // (40-25)/25 = 0.6.
            wspC = (centyl-this.centyl[indC1])/(this.centyl[indC2]-this.centyl[indC1]);
        } 

        //interpolacja kolejno po wieku, centylu i częstotliwości
        double p11 = stat[indCz1][indC1][indW1] + (stat[indCz1][indC1][indW2] - stat[indCz1][indC1][indW1])*wspW;
        // Together with p11 above, these are the age-interpolated values at the four
        // frequency/percentile corners, named p<frequency corner><percentile corner>. On a
        // single-point axis both corner indices are 0, so the pairs coincide.
        double p12 = stat[indCz1][indC2][indW1] + (stat[indCz1][indC2][indW2] - stat[indCz1][indC2][indW1])*wspW;
        double p21 = stat[indCz2][indC1][indW1] + (stat[indCz2][indC1][indW2] - stat[indCz2][indC1][indW1])*wspW;
        double p22 = stat[indCz2][indC2][indW1] + (stat[indCz2][indC2][indW2] - stat[indCz2][indC2][indW1])*wspW;
        // Blends across percentile at each of the two frequencies, and the return line then blends
        // those two results across frequency. When all weights lie in [0,1], the result lies
        // between the surrounding cell values.
        double pCz1 = p11 + (p12 - p11)*wspC;
        double pCz2 = p21 + (p22 - p21)*wspC;
        return pCz1 + (pCz2 - pCz1)*wspCz;
    	
    }

    //progi dla najniższej częstotliwości zastąp progami z ss, przesuniętymi o różnicę średnich po wieku
    public StatProguSlyszenia dopasujWartGraniczne(StatProguSlyszenia ss){
        // Works one percentile at a time. At this table's lowest frequency it shifts ss's curve
        // over age so that its mean over this table's ages equals this table's own mean there,
        // keeping this table's level but ss's shape over age. Only stat[0] changes, and the table
        // is modified in place.
        for(int i = 0;i < centyl.length; i++){
            double prog = 0;
            double progSs = 0;
            for(int wiek : this.wiek){
                // Both means use exactly this table's ages, and ages outside ss's grid are
                // extrapolated by ss.estymujProg. The mean for percentile i is taken before row i
                // is rewritten. For the high-frequency table, czest[0] is 8000, the last frequency
                // of ss, so ss's 8000 Hz row is used with weight 1.
                prog += estymujProg(czest[0], wiek, centyl[i])/this.wiek.length;
                progSs += ss.estymujProg(czest[0], wiek, centyl[i])/this.wiek.length;
            }

            for(int l = 0;l < this.wiek.length;l++){
                double ssProg = ss.estymujProg(czest[0], this.wiek[l], centyl[i]);

                // The new value is the ss value plus (own mean - ss mean). For example, if the own
                // mean is 30 and the ss mean is 25, an ss value of 20 becomes 25, and the new
                // row's average over the ages equals the old own mean of 30.
                stat[0][i][l] = prog - progSs + ssProg; 
            }
        }

        // Returning this lets the static initializer below keep the modified table under a second
        // name, so both names refer to one object.
        return this;
    }


    //indeks 0: najniższa
    public final int[] czest, wiek, centyl;

    //indeksowanie: stat[czest][centyl][wiek] => prog
    public final double[][][] stat;
    
    /**
     * Men's table: 8 frequencies from 250 to 8000, 7 ages from 25 to 85 and 5 percentiles, laid
     * out as stat[frequency][percentile][age]. Each block of five rows of seven values is
     * therefore one frequency.
     */
    protected static final StatProguSlyszenia statProguSlyszeniaJohansson2012Mezczyzni = new StatProguSlyszenia(   new int[]{250,500,1000,2000,3000,4000,6000,8000},
                                                                                     new int[]{25,35,45,55,65,75,85},
                                                                                     new int[]{10,25,50,75,90},
                                                                                     new double[][][]{
                                                  {{2.5,5.0,7.5,7.5,10.0,12.5,15.3   },{7.5, 10.0,  10.0, 12.5,  15.0,  17.5,  22.5  },{12.5,12.5,15.0,17.5,  20.0,22.5,30.0},
                                                   {17.5,17.5, 20.0, 22.5, 25.0,  30.0,  37.5 },{22.5, 22.5, 25.0, 27.5, 30.0,  40.0,  50.0   }},
                                                  { {0.0, 0.0  , 0.0  , 2.5,   5.0, 7.5  , 12.5},{ 2.5, 2.5, 5.0, 5.0, 7.5, 10.0, 17.5},{5.0, 7.5, 7.5,7.5, 12.5, 17.5, 25.0},
                                                    {    10.0, 10.0, 12.5, 12.5, 17.5, 25.0,  37.5 },{ 15.0,15.0, 17.5, 20.0, 27.5, 37.5,  50.0}},
                                                  { {-2.5,0.0,0.0,2.5,2.5,7.5, 10.0}, { 0.0, 2.5, 2.5, 5.0,  7.5, 12.5,17.5 },{2.5,  5.0,  5.0,  7.5, 12.5,  20.0,30.0},
                                                    {   5.0,  7.5,  10.0,  12.5, 17.5,  30.0,  42.5 }, {10.0, 15.0, 15.0, 17.5, 28.3,   42.5,  57.5  } },
                                                  { {-5.0,-2.5,  0.0,  2.5, 5.0, 12.5,20.0}, {-2.5,0.0,2.5,5.0, 10.0, 20.0, 30.0}, {2.5,5.0,7.5,10.0,17.5,32.5,42.5},
                                                    { 7.5, 10.0, 12.5, 17.5, 30.0,47.5,57.5}, {12.5, 17.5, 20.0, 27.5, 42.6, 60.0, 70.0}},               
                                                  {{-5.0,-2.5,    0.0,   5.0, 10.0, 20.0, 30.0}, { -2.5, 2.5,  5.0,  7.5,17.5, 32.5,  42.5  }, {2.5,5.0,10.0,15.0,30.0,47.5,55.0},
                                                   { 7.5, 12.5,  17.5,  25.0, 47.5, 60.0,  67.5 }, {12.5, 20.0, 27.5, 40.0,57.5, 70.0, 80.0 }                         },               
                                                  {{-5.0,0.0,2.5, 10.0,17.5,30.0,40.0},{ -2.5,  2.5,7.5, 15.0,    27.5, 42.5, 52.5},{5.0,10.0,15.0,22.5,40.0,57.5,65.0},
                                                   {10.0, 15.0, 25.0, 37.5, 57.5,70.0,75.0},{17.5,  25.0, 35.0, 55.0, 67.5, 80.0, 87.5}  },              
                                                  { {0.0,  5.0, 7.5,   15.0, 22.5, 37.5, 50.0}, {  5.0, 10.0, 12.5,  20.0,35.0,  51.6, 62.5},{10.0,15.0,20.0,30.0,50.0,65.0,72.5},
                                                    {17.5,  22.5, 30.0,  42.5, 65.0, 77.5, 82.5},{25.0, 30.0, 42.5, 57.5,75.0,87.5,97.5}},               
                                                  { {-2.5,  0.0,  5.0, 10.0, 22.5,  45.0, 55.0},{  2.5, 5.0, 10.0, 17.5, 37.5, 57.5, 67.5}, {7.5, 10.0, 17.5, 27.5, 52.5, 70.0, 77.5},
                                                    {12.5,  17.5, 27.5, 45.0, 67.5,  80.0, 90.0},{25.0, 27.5, 42.5, 60.0, 77.7,  92.5, 100.0}}                           
                                                  }
                                                  );
    
    /**
     * Women's table on the same three grids and layout as the men's table. Averaging at the men's
     * grid points therefore reads stored values from both tables without interpolation.
     */
    protected static final StatProguSlyszenia statProguSlyszeniaJohansson2012Kobiety = new StatProguSlyszenia(   new int[]{250,500,1000,2000,3000,4000,6000,8000},
                                                                                   new int[]{25,35,45,55,65,75,85},
                                                                                   new int[]{10,25,50,75,90},
                                                                                   new double[][][]{
                                                  {{5.0, 7.5,    7.5,   10.0, 12.5, 15.0, 20.0},{ 10.0, 10.0,12.5,15.0,17.5,20.0,25.0},{12.5, 15.0, 15.0, 17.5, 22.5, 25.0, 32.5},
                                                    { 17.5, 20.0, 20.0, 25.0, 27.5, 32.5, 42.5},{ 22.5, 22.5, 25.0, 30.0,32.5, 40.0, 55.0}                            },
                                                  { {0.0,2.5,2.5,5.0,7.5,10.0,17.5},{   2.5, 5.0,  5.0,  7.5, 10.0, 15.0, 22.5 },{ 7.5,  7.5, 10.0, 12.5, 15.0, 22.5, 32.5},
                                                    { 10.0, 12.5, 12.5, 17.5, 22.5,  30.0,  42.5},{ 15.0, 15.6,  20.0, 25.0,  30.0, 40.0,  55.0 }                          },
                                                  { {-2.5,0.0,0.0,2.5,5.0,10.0,15.0}, { 0.0,  2.5, 2.5, 5.0,  7.5,  15.0, 25.0 },{2.5, 5.0, 7.5, 10.0, 12.5,  22.5, 35.0},
                                                    {7.5,  7.5, 10.0, 15.0,    20.0, 32.5, 45.0 },    { 10.0,  12.5,  17.5, 22.5,     30.0, 42.5, 55.0 }                 },
                                                  { {-2.5,   -2.5,   0.0,   2.5, 7.5, 12.5,  22.5}, {  0.0,  0.0,  2.5, 5.0,10.0, 20.0, 32.5 },{2.5,  5.0,  7.5, 10.0, 17.5, 30.0, 45.0},
                                                    {    7.5, 10.0, 12.5,   17.5, 27.5, 40.0,  55.0},     { 12.5, 15.0, 20.0, 25.0, 35.0, 52.5, 65.0 }                },
                                                  {{-5.0,-2.5,    -2.5, 2.5,  7.5, 15.0, 27.5},{ -2.5, 0.0, 2.5,  5.0,12.5,  22.5, 37.5},{0.0, 2.5,  5.0, 10.0,  20.0, 32.5, 50.0},
                                                    { 5.0,  7.5, 12.5, 17.5, 27.5, 45.0,  57.5},     { 10.0, 12.5,  17.5, 27.5,  40.0,  55.0,  67.5}                  },               
                                                  {{-5.0, -2.5, 0.0, 5.0, 10.0,  17.5,  32.5},{-2.5, 0.0,2.5,7.5, 15.0, 27.5, 45.0},{2.5,  5.0, 7.5,  15.0,  22.5,  40.0, 57.5},
                                                   {7.5, 10.0, 15.0, 22.5, 35.0,52.5, 65.0},{   12.5, 15.0,  20.0, 32.5, 47.5, 62.5, 75.0 }                       },               
                                                  {{0.0, 2.5, 7.5,  10.0, 17.5, 27.5, 45.0},{ 5.0,  7.5, 10.0, 17.5, 22.5, 37.5, 60.0},{ 10.0, 12.5,  17.5, 22.5,  32.5,  52.5, 70.0},
                                                   {17.5, 20.0, 22.5, 32.5, 47.5, 67.5,  80.0},{ 22.5, 25.0, 32.5, 42.5, 60.0,77.5, 90.0 } },              
                                                  { {-2.5, 0.0,  5.0, 10.0, 17.5, 35.0,  57.5},{ 2.5, 5.0, 10.0, 15.0, 27.5, 47.5, 67.5},{  7.5,  10.0,  15.0, 22.5,  40.0, 62.5,  77.5},
                                                    {12.5, 15.0,  22.5,  35.0, 55.0, 75.0,  87.5},     { 17.5, 22.5, 30.0, 47.5, 70.0, 85.0, 97.5}                 }
                                                  }
                                                  );

    /**
     * Built with the median/bounds constructor. m, m1 and m2 have one row per frequency (7) and
     * one column per age (6), z holds one value per percentile, and n holds one group size per
     * age. This table is later changed in place by dopasujWartGraniczne.
     */
    protected static final StatProguSlyszenia wysokoczestStatProguSlyszeniaLee2012 = new StatProguSlyszenia(new int[]{8000,10000,12500,14000,16000,18000,20000},
                                                                                                        new int[]{15,28,40,50,60,90},
                                                                                                        new int[]{10,25,50,75,90},
                                                                                                        new double[][]{
                                                                                                            //psb
                                                                                                            {16.35, 18.44, 22.10, 28.39, 42.76, 90.00},
                                                                                                            {20.44, 20.69, 27.87, 37.01, 54.92, 110.00},
                                                                                                            {27.16, 29.56, 43.99, 57.33, 85.33, 130.00},
                                                                                                            {33.43, 39.44, 67.12, 80.23, 99.00, 130.00},
                                                                                                            {48.0,  63.03, 92.14, 100.68, 104.73, 130.00},
                                                                                                            {83.45, 94.95, 100.35, 103.49, 104.25, 130.00},
                                                                                                            {93.07, 95.19, 101.93, 102.19, 103.61, 130.00}
                                                                                                        },
                                                                                                        new double[]{-1.2816, -0.6745, 0.0, 0.6745, 1.2816},
                                                                                                        new int[]{84,101,53,62,52,  1},
                                                                                                        new double[][]{
                                                                                                            //min
                                                                                                            {14.36, 16.02, 19.26, 25.58, 37.92, 60.00},
                                                                                                            {18.16, 18.29, 24.66, 32.40, 48.80, 80.00},
                                                                                                            {24.16, 26.43, 38.85, 51.61, 79.74, 110.00},
                                                                                                            {29.46, 35.61, 60.78, 74.80, 95.70, 110.00},
                                                                                                            {43.44, 58.45, 87.18, 97.82, 104.2, 110.00},
                                                                                                            {78.43, 91.68, 97.04, 102.04, 103.22, 110.00},
                                                                                                            {88.55, 91.24, 98.84, 99.79, 101.63, 110.00}
                                                                                                        },
                                                                                                        new double[][]{
                                                                                                            //max
                                                                                                            {18.33, 20.87, 24.93, 31.21, 47.60, 130.00},
                                                                                                            {22.72, 23.09, 31.09, 41.61, 61.04, 130.00},
                                                                                                            {30.17, 32.70, 49.13, 63.05, 90.92, 130.00},
                                                                                                            {37.41, 43.27, 73.45, 85.65, 102.3, 130.00},
                                                                                                            {52.57, 67.61, 97.09, 103.54, 105.26, 130.00},
                                                                                                            {88.47, 98.22, 103.66, 104.94, 105.28, 130.00},
                                                                                                            {97.6, 99.14, 105.03, 104.59, 105.58, 130.00}
                                                                                                        }
                                                                                                        );

    /**
     * Static fields initialize in textual order, so this must stay after both tables it averages.
     * Placed above them, it would receive null references and fail during class initialization. It
     * reuses the men's axis arrays.
     */
    public static final StatProguSlyszenia statProguSlyszenia =  new StatProguSlyszenia(statProguSlyszeniaJohansson2012Mezczyzni, statProguSlyszeniaJohansson2012Kobiety);
    /**
     * Must follow statProguSlyszenia for the same reason. It rewrites the 8000 Hz row of the
     * high-frequency table so that its shape over age follows the combined table while each
     * percentile keeps its own mean level. This field and the protected high-frequency field are
     * the same modified object.
     */
    public static final StatProguSlyszenia wysokoczestStatProguSlyszenia =  wysokoczestStatProguSlyszeniaLee2012.dopasujWartGraniczne(statProguSlyszenia);
}
