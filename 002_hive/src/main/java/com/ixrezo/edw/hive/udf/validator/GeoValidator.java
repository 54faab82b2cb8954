/*
 * Accepts three value shapes: a geo| string whose third and fourth fields are coordinates, a map|
 * string with four bounds, or anything else checked as DataType.INTEGER.
 */
package com.ixrezo.edw.hive.udf.validator;

public class GeoValidator extends AbstractValidator {

	@Override
	protected boolean validate(String value, Object[] validationParams) {
		boolean result;
        // Any parsing failure, such as a missing field or a non-numeric coordinate, counts as
        // invalid instead of propagating.
        try {
            if (value.startsWith("geo|")) {
                result = validateGeo(splitGeo(value));
            } else if (value.startsWith("map|")) {
                //"map|lat_min|lat_max|lng_min|lng_max|..."
                result = validateMap(splitMap(value));

            } else {
                result = Validators.validateDataTypeInRange(value, DataType.INTEGER);
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
	}
	
    private boolean validateMap(double[] coordinates) {
        if (coordinates.length != 4) {
            return false;
        }
        // A box passes if all four bounds are within the limit, or otherwise if its centre (the
        // midpoint of the first two values and of the last two) is. For example, 0|2000|0|10 fails
        // the bounds, but its centre (1000, 5) passes.
        return validateCoordinates(coordinates) || validateGeo(new double[]{(coordinates[0] + coordinates[1]) / 2, (coordinates[2] + coordinates[3]) / 2});
    }

    private boolean validateGeo(double[] coordinates) {
        if (coordinates.length != 2) {
            return false;
        }
        return validateCoordinates(coordinates);
    }
    
    private boolean validateCoordinates(double[] coordinates) {
        for (double cc : coordinates) {
            // The limit is inclusive: exactly 1000 or -1000 passes.
            if (cc > 1000 || cc < -1000) {
                return false;
            }
        }
        return true;
    }

    private double[] splitMap(String value) {
        // Fields after the fifth are ignored; fewer than five throw
        // ArrayIndexOutOfBoundsException, which validate catches.
        String[] split = value.split("\\|");
        return new double[]{
                Double.parseDouble(split[1]),
                Double.parseDouble(split[2]),
                Double.parseDouble(split[3]),
                Double.parseDouble(split[4])
        };
    }

    private double[] splitGeo(String value) {
        // The second field is skipped; only the third and fourth are parsed.
        String[] split = value.split("\\|");
        return new double[]{
                Double.parseDouble(split[2]),
                Double.parseDouble(split[3])
        };
    }
    
}
