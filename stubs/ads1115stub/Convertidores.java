// Stand-in for the station's four ADS1115 converters, for running and testing without the I2C bus.
// A Pi4J plugin whose "linuxfs-i2c" provider outranks the real one; each device answers the config
// and conversion registers as an ADS1115 does, with the volts of a properties file (-Dcanales=...).
package ads1115stub;

import com.pi4j.extension.Plugin;
import com.pi4j.extension.PluginService;
import com.pi4j.io.i2c.I2C;
import com.pi4j.io.i2c.I2CConfig;
import com.pi4j.io.i2c.I2CProvider;
import com.pi4j.io.i2c.I2CProviderBase;
import com.pi4j.plugin.mock.provider.i2c.MockI2C;

import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Convertidores implements Plugin {
    private static final double[] RANGOS = {6.144, 4.096, 2.048, 1.024, 0.512, 0.256, 0.256, 0.256};

    @Override
    public void initialize(PluginService service) {
        service.register(new Proveedor());
    }

    static class Proveedor extends I2CProviderBase {
        Proveedor() {
            super("linuxfs-i2c", "ADS1115 stand-in");
        }

        @Override
        public int getPriority() {
            return 5000;
        }

        @Override
        public I2C create(I2CConfig config) {
            I2C i2c = new Convertidor(this, config);
            context.registry().add(i2c);
            return i2c;
        }
    }

    static class Convertidor extends MockI2C {
        private int configuracion;

        Convertidor(I2CProvider provider, I2CConfig config) {
            super(provider, config);
        }

        @Override
        public int writeRegister(int register, byte[] data, int offset, int length) {
            if (register != 1) {
                return super.writeRegister(register, data, offset, length);
            }
            configuracion = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
            return length;
        }

        @Override
        public int readRegister(int register, byte[] buffer, int offset, int length) {
            if (register != 0) {
                return super.readRegister(register, buffer, offset, length);
            }
            int mux = (configuracion >> 12) & 0x7;
            // Only mux settings 0 and 3 (AIN0−AIN1, AIN2−AIN3) map to a key; any other setting
            // gives a "?" key that normally throws, whereas a real ADS1115 converts all eight mux
            // inputs.
            String clave = String.format("0x%02X.%s", device(), mux == 0 ? "01" : mux == 3 ? "23" : "?");
            Properties canales = new Properties();
            try (FileReader archivo = new FileReader(System.getProperty("canales", "stubs/canales.properties"))) {
                canales.load(archivo);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String voltios = canales.getProperty(clave);
            if (voltios == null) {
                throw new IllegalStateException(clave + " no responde");
            }
            double rango = RANGOS[(configuracion >> 9) & 0x7];
            long raw = Math.round(Double.parseDouble(voltios.trim()) * 32768 / rango);
            raw = Math.max(-32768, Math.min(32767, raw));
            buffer[offset] = (byte) (raw >> 8);
            buffer[offset + 1] = (byte) raw;
            return 2;
        }
    }
}
