/*
 * A first-order exponential smoother driven by wall-clock time: each input() blends the new sample
 * into y with a weight set by the time since the previous call. output() then derives the
 * low-pass, high-pass, scaled difference or scaled integral from x and y.
 */
package com.dalvebex.shared;

public class SignalFilter {

    public enum FilterType{
        HIGH_PASS,
        LOW_PASS,
        INTEGRATOR,
        DIFFERENTIATE
    }

    public FilterType fT;

    double tauUS = 0;
    double tauSamples = 0;
    double y = 0;
    double yLast = 0;
    double x = 0;

    double elapsedUS = 0;
    double lastUS = 0;

    public SignalFilter(FilterType type, double frequencyHz){
        fT = type;
        double t = 1.0f/(frequencyHz*Math.PI/2);
        tauUS = 1000000*t;
        lastUS = 1000*System.currentTimeMillis();
    }

    public double input(double xIn){

        double currentUS = 1000*System.currentTimeMillis(); //Convert milliseconds to microseconds.

        elapsedUS = currentUS-lastUS;
        lastUS = currentUS;

        yLast = y;
        x = xIn;

        tauSamples = tauUS/elapsedUS;

        // alpha = exp(-elapsed/tau): at 1 Hz tau is about 636620 us, so a 10 ms gap gives alpha of
        // about 0.984; two calls in the same millisecond give alpha 1, which leaves y unchanged.
        double alpha = Math.exp(-1.0f/tauSamples);
        y = (1-alpha)*x + alpha*yLast;

        return output();
    }

    public double output(){
        switch(fT){
            case DIFFERENTIATE:
                return (x - y)/(tauUS/1000000);
            case LOW_PASS:
                return y;
            case HIGH_PASS:
                return x-y;
            case INTEGRATOR:
                return (y*(tauUS/1000000));
        }
        return 0;
    }
}
