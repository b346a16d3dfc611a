/*
 * Polls four ADS1115 analog-to-digital converters at I2C addresses 0x48 to 0x4B on bus 1 through
 * Pi4J, reading two differential channels from each. The object is a single shared thread whose
 * run loop calls readADC for fresh voltages, checks the three ESD channels against umbral to
 * record PASS or FAIL through Principal, and then pushes the five wristband voltages and their
 * active count to the Manual view. The static I2C handles and currentPGA are set up by the private
 * constructor and read by the static readDifferentialVolts on every conversion. getInstance must
 * supply a Principal before the loop evaluates any ESD result.
 */
package controller;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.io.i2c.I2C;
import com.pi4j.io.i2c.I2CConfig;
import com.pi4j.io.i2c.I2CProvider;

import java.sql.SQLException;

import view.Manual;
import view.Principal;

public class ads1115 extends Thread{
    private static  ads1115 ads;
    /**
     * Replaced on every getInstance call; saveEsdResult dereferences it and its Codigo whenever a
     * result is saved.
     */
    private Principal p;
    private final Manual manual = Manual.getInstance();

    private static final int ADS1115_ADDR_1 = 0x48; // direccion 1
    private static final int ADS1115_ADDR_2 = 0x49; // direccion 2
    private static final int ADS1115_ADDR_3 = 0x4A; // direccion 3
    private static final int ADS1115_ADDR_4 = 0x4B; // direccion 4
    /**
     * Register pointers: conversion result and configuration.
     */
    private static final int REG_CONVERSION = 0x00;
    private static final int REG_CONFIG = 0x01;
    /**
     * Bit fields of the 16-bit config word, OR'd together in readDifferentialVolts; 0x0000 and
     * 0x3000 select the AIN0-AIN1 and AIN2-AIN3 input pairs.
     */
    private static final int MUX_DIFF_01 = 0x0000;
    private static final int MUX_DIFF_23 = 0x3000;
    private static final int OS_SINGLE_CONV = 0x8000; // Start single-shot conversion
    private static final int MODE_SINGLE = 0x0100; // Single-shot mode
    private static final int DR_128SPS = 0x0080;   // 128 samples per second
    private static final int COMP_DISABLE = 0x0003; // Disable comparator
    /**
     * Assigned once by the constructor.
     */
    private static I2C i2c_0x48;
    private static I2C i2c_0x49;
    private static I2C i2c_0x4A;
    private static I2C i2c_0x4B;

    /**
     * The 0x48 pair and v01_0x49 hold the value from the latest pass.
     */
    private double v01_0x48;
    private double v23_0x48;
    private double v01_0x49;
    /**
     * Holds the averaged value for wristband 1. Between averages it keeps the previous average, or
     * -1 after a failed read.
     */
    private double v23_0x49;

    private double v01_0x4A;
    private double v23_0x4A;
    private double v01_0x4B;
    private double v23_0x4B;

    /**
     * Slot index into the pulsera buffers, running 0 to 9.
     */
    private int muestra = 0;
    private double resultado = 0d;
    private double[] pulsera_1 = new double[10];
    private double[] pulsera_2 = new double[10];
    private double[] pulsera_3 = new double[10];
    private double[] pulsera_4 = new double[10];
    private double[] pulsera_5 = new double[10];

    /**
     * Each gain setting pairs its config-word bits with the full-scale voltage used to scale raw
     * counts.
     */
    public enum PGA {
        FS_6_144V(0x0000, 6.144),
        FS_4_096V(0x0200, 4.096),
        FS_2_048V(0x0400, 2.048),
        FS_1_024V(0x0600, 1.024),
        FS_0_512V(0x0800, 0.512),
        FS_0_256V(0x0A00, 0.256);

        public final int bits;
        public final double range;

        PGA(int bits, double range) {
            this.bits = bits;
            this.range = range;
        }
    }
    /**
     * Read by every conversion, so a setPGA call takes effect from the next read.
     */
    private static PGA currentPGA = PGA.FS_2_048V;
    private double umbral = 1.6d;
    /**
     * Bit mask of wristbands above umbral, rebuilt from zero on each pass.
     */
    private int pulseras;
    private int activas;
    private ads1115() throws ClassNotFoundException, SQLException{
        Context pi4j = Pi4J.newAutoContext();
        I2CProvider i2cProvider = pi4j.provider("linuxfs-i2c");

        // The four configurations differ only in id and device address.
        I2CConfig config_0x48 = I2C.newConfigBuilder(pi4j)
            .id("ADS1115_1")
            .bus(1)
            .device(ADS1115_ADDR_1)
            .build();
        I2CConfig config_0x49 = I2C.newConfigBuilder(pi4j)
            .id("ADS1115_2")
            .bus(1)
            .device(ADS1115_ADDR_2)
            .build();
        I2CConfig config_0x4A = I2C.newConfigBuilder(pi4j)
            .id("ADS1115_3")
            .bus(1)
            .device(ADS1115_ADDR_3)
            .build();
        I2CConfig config_0x4B = I2C.newConfigBuilder(pi4j)
            .id("ADS1115_4")
            .bus(1)
            .device(ADS1115_ADDR_4)
            .build();

        i2c_0x48 = i2cProvider.create(config_0x48);
        i2c_0x49 = i2cProvider.create(config_0x49);
        i2c_0x4A = i2cProvider.create(config_0x4A);
        i2c_0x4B = i2cProvider.create(config_0x4B);

        // Sets the same gain as the field initializer and prints the range to the console.
        setPGA(PGA.FS_2_048V);
        
    }
    
    public static ads1115 getInstance(Principal p) throws ClassNotFoundException, SQLException{
        // Hardware is opened only on the first call; later calls keep the handles and only swap p.
        if(ads == null){
            ads = new ads1115();
        }
        ads.p = p;
        return ads;
    }
    
    /**
     * Each read sleeps 10 ms, so a pass over all eight channels takes at least 80 ms. The 0x48
     * channels and v01_0x49 are stored directly each pass. The other five are buffered in the
     * pulsera arrays and averaged. A throwing device sets its pair, and its buffered samples, to -1.
     */
    private void readADC() {
        try{
            v01_0x48 = readDifferentialVolts(i2c_0x48, MUX_DIFF_01,currentPGA);
            v23_0x48 = readDifferentialVolts(i2c_0x48, MUX_DIFF_23,currentPGA);
        }catch(Exception e){
            v01_0x48 = -1d;
            v23_0x48 = -1d;
        }

        try{
            v01_0x49 = readDifferentialVolts(i2c_0x49, MUX_DIFF_01,currentPGA);
            pulsera_1[muestra] = readDifferentialVolts(i2c_0x49, MUX_DIFF_23,currentPGA);
        }catch(Exception e){
            v01_0x49 = -1d;
            // The chained assignment marks both the live value and the buffered slot as failed.
            v23_0x49 = pulsera_1[muestra] = -1d;
        }
        
        try{
            pulsera_2[muestra] = readDifferentialVolts(i2c_0x4A, MUX_DIFF_01,currentPGA);
            pulsera_3[muestra] = readDifferentialVolts(i2c_0x4A, MUX_DIFF_23,currentPGA);
        }catch(Exception e){
            v01_0x4A = pulsera_2[muestra] = -1d;
            v23_0x4A = pulsera_3[muestra] = -1d;
        }

        try{
            pulsera_4[muestra] = readDifferentialVolts(i2c_0x4B, MUX_DIFF_01,currentPGA);
            pulsera_5[muestra] = readDifferentialVolts(i2c_0x4B, MUX_DIFF_23,currentPGA);
        }catch(Exception e){
            v01_0x4B = pulsera_4[muestra] = -1d;
            v23_0x4B = pulsera_5[muestra] = -1d;
        }
        // promedia cada 10 muestras
        if(muestra <= 8){
            muestra += 1;
        }else{
            // Reached when muestra is 9, after all ten slots were written this cycle, so each
            // average covers the last ten passes, about 0.8 s or more at 80 ms a pass.
            v23_0x49 = getPromedio(pulsera_1);
            v01_0x4A = getPromedio(pulsera_2);
            v23_0x4A = getPromedio(pulsera_3);
            v01_0x4B = getPromedio(pulsera_4);
            v23_0x4B = getPromedio(pulsera_5);
            muestra = 0;
        }
    }

    /**
     * Mean of all entries rounded to two decimals, e.g. a sum of 12.34 over 10 gives 1.234, then
     * 123, then 1.23. An empty array returns 0 because the last-index branch never runs. A -1
     * entry (a failed read) returns -1.
     */
    private double getPromedio(double[] muestras){
        double resultado = 0d;
        double suma = 0d;
        for(int i= 0;i < muestras.length; i++){
            // The exact comparison works because failed reads store exactly -1 and successful
            // reads are clamped to at least 0.
            if(muestras[i] == -1d){
                return -1d;
            }
            suma += muestras[i];
            if(i == muestras.length-1){
                resultado = Math.round((suma/muestras.length)*100);
                resultado = resultado/100;
            }
        }
        return resultado;
    }

    private void saveEsdResult(double ChannelValue, String Result) throws ClassNotFoundException {
        // The non-short-circuit & evaluates p.Codigo even when the value is below umbral. A blank
        // Codigo skips saving but still updates the manual view below.
        if(ChannelValue > umbral & !(p.Codigo.equals(""))){
            try {
                p.SaveResults(Result);
                p.SetResult(Result);
            } catch (SQLException ex) {
                System.getLogger(ads1115.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            } catch (InterruptedException ex) {
                System.getLogger(ads1115.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            }            
        }
        
        if(ChannelValue > umbral){
            manual.setEsdresult(Result + ": " + ChannelValue + "V");
        }

    }

    public int getPulserasConectadas(){
        return activas;
    }
    
    @Override
    public void run(){
        while(true){
            // With no other sleep, a condition that persists saves a result again on every pass of
            // 80 ms or more.
            readADC();
            // validando resultado ESD
            try { // Caso fail 1 y 3
                // With umbral 1.6, v01_0x48 at 1.7 and v23_0x48 at 1.65 saves FAIL with 1.65. If
                // v23_0x48 is exactly 1.6, the test passes but the strict > check in saveEsdResult
                // saves nothing.
                if(((v01_0x48 >= umbral) & (v23_0x48 >= umbral))
                    | ((v23_0x48 > umbral) & (v01_0x48 < 1d))){
                    saveEsdResult(v23_0x48, "FAIL");
                }
                // Caso fail 2
                
                if(((v01_0x48 >= umbral) // ESD Ok Activo
                    & (v01_0x49 >= umbral)) // ESD Low Activo
                    | ((v01_0x49 > umbral) & (v01_0x48 < 1d))){ // ESD Low activo & ESD Ok Inactivo
                    // This can fire in the same pass as the previous case, giving two FAIL saves.
                    saveEsdResult(v01_0x49, "FAIL");
                }
                // Caso PASS
                if((v01_0x48 >= umbral) // ESD Ok Activo
                    & (v23_0x48 < 1d) // Isolated Inactivo
                    & (v01_0x49 < 1d) // ESD Low Inactivo
                    & (v01_0x49 != -1d)){ // ESD Low leido
                    // The fixed 1 V inactive limit does not follow setUmbral.
                    saveEsdResult(v01_0x48, "PASS");
                }
            } catch (ClassNotFoundException ex) {
                System.getLogger(ads1115.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            }

            // para actualizar la interfaz
            manual.setPulsera1((v23_0x49 > umbral) ? String.valueOf(v23_0x49) : (v23_0x49 == -1d) ? String.valueOf(v23_0x49):"0.0");
            // Each wristband shows its value only when it is above umbral, -1.0 after a failed
            // read, and 0.0 otherwise. With umbral 1.6, a reading of 1.23 displays as 0.0.
            manual.setPulsera2((v01_0x4A > umbral) ? String.valueOf(v01_0x4A) : (v01_0x4A == -1d) ? String.valueOf(v01_0x4A):"0.0");
            manual.setPulsera3((v23_0x4A > umbral) ? String.valueOf(v23_0x4A) : (v23_0x4A == -1d) ? String.valueOf(v23_0x4A):"0.0");
            manual.setPulsera4((v01_0x4B > umbral) ? String.valueOf(v01_0x4B) : (v01_0x4B == -1d) ? String.valueOf(v01_0x4B):"0.0");
            manual.setPulsera5((v23_0x4B > umbral) ? String.valueOf(v23_0x4B) : (v23_0x4B == -1d) ? String.valueOf(v23_0x4B):"0.0");

            // para dbg por consola
            System.out.println("v01_0x48 ESD OK: " + v01_0x48);
            System.out.println("v23_0x48 ESD HI: " + v23_0x48);
            System.out.println("v01_0x49 ESD LOW: " + v01_0x49);
            System.out.println("");
            System.out.println("Pulsera 1: " + String.valueOf(v23_0x49));
            System.out.println("Pulsera 2: " + String.valueOf(v01_0x4A));
            System.out.println("Pulsera 3: " + String.valueOf(v23_0x4A));
            System.out.println("Pulsera 4: " + String.valueOf(v01_0x4B));
            System.out.println("Pulsera 5: " + String.valueOf(v23_0x4B));

            
            // A -1 reading never sets a bit. Wristbands 1 and 4 above umbral give 0b01001, which
            // is 9.
            pulseras |= (v23_0x49 > umbral ? 1 : 0) << 0;
            pulseras |= (v01_0x4A > umbral ? 1 : 0) << 1;
            pulseras |= (v23_0x4A > umbral ? 1 : 0) << 2;
            pulseras |= (v01_0x4B > umbral ? 1 : 0) << 3;
            pulseras |= (v23_0x4B > umbral ? 1 : 0) << 4;
            // bitCount of 9 gives 2 active wristbands.
            activas = Integer.bitCount(pulseras);
            System.out.println("Pulseras activas: "+ activas);
            // Cleared so the next pass counts afresh instead of accumulating bits.
            pulseras = 0; // resetea
        }
    }

    /**
     * Changes the ESD checks, display filtering and the active count from the next comparison
     * onward.
     */
    public void setUmbral(double value){
        umbral = value;
    }

    /**
     * Static, so it changes the gain for all four converters at once.
     */
    public static void setPGA(PGA pga) {
        currentPGA = pga;
        System.out.printf("PGA configurado a "+ pga.range);
    }

    /**
     * Starts a single-shot conversion, waits for it, then converts the signed 16-bit result to
     * volts clamped at 0 and rounded to two decimals. I2C errors and interrupts propagate to
     * readADC's catch blocks.
     */
    private static double readDifferentialVolts(I2C i2c, int muxBits, PGA pga) throws Exception{
        // 1. Armar palabra de configuración
        int configWord = 0x0000;
        configWord |= OS_SINGLE_CONV;   // iniciar conversion
        configWord |= muxBits;          // canales diferenciales
        configWord |= pga.bits;         // PGA
        configWord |= MODE_SINGLE;      // single-shot mode
        configWord |= DR_128SPS;        // data rate
        configWord |= COMP_DISABLE;     // comparador off

        // For MUX_DIFF_01 at FS_2_048V, the config word is 0x8000|0x0400|0x0100|0x0080|0x0003 =
        // 0x8583, sent as 0x85 then 0x83.
        byte msb = (byte) ((configWord >> 8) & 0xFF);
        byte lsb = (byte) (configWord & 0xFF);
        i2c.writeRegister(REG_CONFIG, new byte[]{msb, lsb});

        // 3. Esperar conversion (>= 8 ms a 128 SPS)
        Thread.sleep(10);

        // 4. Leer registro de conversion
        byte[] data = new byte[2];
        i2c.readRegister(REG_CONVERSION, data, 0, 2);
        int raw = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        // Two's complement: a raw value of 0xC000 (49152) becomes -16384.
        if (raw > 32767) raw -= 65536;

        // 5. Volts = (raw * FSR) / 32768
        double volts = (raw * pga.range) / 32768.0;
        
        // Negative differences read as 0, so a successful read never yields the -1 failure marker.
        if(volts < 0d){
            volts =0d;
        }
        
        // 6. redondeo a dos decimales
        volts = Math.round(volts*100);
        // A raw value of 26214 at 2.048 V gives 1.63837, then 164 after rounding, then 1.64.
        volts = volts/100d;
        return volts;
    }

    
}
