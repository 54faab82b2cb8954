package com.ixrezo.edw.hive.udf;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Hive UDF to convert from one currency to another for specified date.
 * Latest exchange rate will be taken by default or  if nothing found, the rate, which is closest to the specified. 
 * UDF is based on extended GenericUDF implementation.
 * 
 * <currency_convert val fromCur toCur >
 * <currency_convert val fromCur toCur date >
 *  
 *  Input:
 *  val - amount for convertion, eg. 12 of USD
 *  fromCur  - initial currency to convert from,eg. 'USD'
 *  toCur  - currency to converts to.
 *  date  - date for exchange rate, format is 'yyyy-MM-dd'.
 *  
 *  Returns:
 *  Result of currency convertaion,eg. 10 EUR
 */

@Description(name = "exp_fxrs_currency_convert", 
			value = "_FUNC_(value, from_currency, to_currency, date) - Converts currency from "
			+ " <from_currency> to <to_currency> for specified <date>.", 
			extended = "Example:\n" 
			+ "> SELECT exp_fxrs_currency_convert(val, 'USD', 'EUR', '2012-08-03') FROM default.dual LIMIT 1;\n"
			+ "12.637309067152001\n" + "> SELECT exp_fxrs_currency_convert(NULL, 'USD', 'EUR', '2012-08-03') FROM default.dual LIMIT 1;\n"
			+ "NULL\n" 
			+ "> SELECT exp_fxrs_currency_convert(1.777, 'USD', 'EUR', '2012-08-03') FROM default.dual LIMIT 1;\n"
			+ "14.112441251512551\n" 
			+ "> SELECT exp_fxrs_currency_convert(val, 'USD', 'EUR', '2011-12-01') FROM default.dual LIMIT 1;\n"
			+ "15.112441251512551\n")
			
public class GenericUDFCurrencyConvertFXRS extends GenericUDF {

	protected static final Log log = LogFactory.getLog(GenericUDFCurrencyConvertFXRS.class);

	private static final int SEARCH_PERIOD_DAYS = 14;
	
	private static final int FROM_CURR_COLUMN = 0;
	private static final int TO_CURR_COLUMN = 1;
	private static final int EXCH_RATE_COLUMN = 3;
	private static final int REQUIRED_COLUMNS = 4;
	
	private static final int PARAMS_COUNT_EXCH_RATE_TODAY = 3;
	private static final int PARAMS_COUNT_EXCH_RATE_DATE_AS_PARAM = 4;
	
	private static final int PARAM_VALUE = 0;
	private static final int PARAM_FROM = 1;
	private static final int PARAM_TO = 2;
	private static final int PARAM_DATE = 3;
	
	private static final int YEAR = 0;
	private static final int MOUNTH = 1;
	private static final int DAY = 2;
	
	private static final String PATH_TO_EXCH_RATE = "/data/common/LZ/FXRS_EXCH_RATE/";
	
	private static final String FILE_DELIMITER_COLUMN = "\u0001";
	
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	private final Calendar calendar = Calendar.getInstance();
	
	private final String currentDate;
	
	private FileSystem fs;
	
	private final Set<String> cachedDates = new HashSet<>();
	private final Map<String, Double> rates = new HashMap<>();
	
	private Configuration conf;
	private ObjectInspector[] argumentOIs;
	private PrimitiveObjectInspector valueOI;

	
	public GenericUDFCurrencyConvertFXRS() throws IOException {
		currentDate = getCurrentDate();
		conf = new Configuration();
		try {
			fs = FileSystem.get(getConfiguration());
		}
		catch (IOException e) {
			throw new IOException("Cannot get file system", e);
		}
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

	}

	private Double convert(Double value, String fromCurr, String toCurr, String date) throws HiveException{
		
		for (int i = 0; i < SEARCH_PERIOD_DAYS; i++){
			try {
				Double convertedValue = getConvertedValue(value, fromCurr, toCurr, date);
				if (convertedValue == null)
					date = minusDay(date);
				else 
					return convertedValue;
			} catch (ParseException e){
				log.error("Incorrect format of date: " + date, e);
				break;
			} catch (IOException e){
				throw new HiveException("Cannot read data for date: " + date, e);
			}
		}
		return null;
}

	private Double getConvertedValue(Double value, String fromCurr, String toCurr, String date) throws IOException, ParseException {
		
		if (!cachedDates.contains(date))
			readRatesForDate(date);
		
		String key = fromCurr + toCurr + date; 
		
		if (rates.get(key) != null)
			return value * rates.get(key);
		
		key = toCurr + fromCurr + date;
		if (rates.get(key) != null)
			return value / rates.get(key);
		
		return null;
	}

	private void readRatesForDate(String date) throws IOException, ParseException {
		cachedDates.add(date);
		Path dirPath = getPathToRatesDir(date);
		if (dirPath != null)
			if (fs.exists(dirPath)) {
				FileStatus[] listOfFiles = fs.listStatus(dirPath);
				if (listOfFiles != null)
					for (FileStatus file : listOfFiles) {
					
						Path path = file.getPath();
						readRatesFromFile(path, date);
					}
			}
		
	}
	
	private void readRatesFromFile(Path path, String date) throws IOException {
		SequenceFile.Reader.Option readerOption = SequenceFile.Reader.file(path);
		SequenceFile.Reader reader = getSequenceFileReader(getConfiguration(), readerOption);
		Writable key = createInstance(reader.getKeyClass());
		Writable value = createInstance(reader.getValueClass());
		try {
			for (/* nothing */; reader.next(key, value); ) {
				Object line = getValue(value);
				 
				String[] values = line.toString().split(FILE_DELIMITER_COLUMN);
				if (values.length < REQUIRED_COLUMNS) 
					throw new IOException("Structure of file is wrong. Expected at least " + REQUIRED_COLUMNS + " tab separated columns. But found only " + values.length + ". File: " + path);
					
					String cacheKey = values[FROM_CURR_COLUMN] + values[TO_CURR_COLUMN] + date; 	
					rates.put(cacheKey, Double.parseDouble(values[EXCH_RATE_COLUMN]));
									
			}
		} finally {
			IOUtils.closeStream(reader);
		}
	}
	
	public Writable createInstance(Class theClass) {
		return (Writable) ReflectionUtils.newInstance(theClass, getConfiguration());
	}
	
	public Writable getValue(Writable value) {
		return value;
	}
	public SequenceFile.Reader getSequenceFileReader(Configuration conf, SequenceFile.Reader.Option... opts)
			throws IOException {
				return new SequenceFile.Reader(conf, opts);
	}
	public Configuration getConfiguration() {
		return conf;
	}
	
	private String getCurrentDate(){
		Calendar currDateCalendar = Calendar.getInstance();
		Date date = currDateCalendar.getTime();  
		return formatter.format(date);
	}
	
	private String minusDay(String date) throws ParseException {
		Date dateValue = formatter.parse(date);
		calendar.setTime(dateValue);
		calendar.add(Calendar.DATE, -1);
		return formatter.format(calendar.getTime());
	}

	private Path getPathToRatesDir(String date) throws IOException, ParseException {
		//parsing incoming data
		formatter.parse(date);
		String[] splitDate = date.split("-");
		Path partitionDirPath = new Path(PATH_TO_EXCH_RATE + splitDate[YEAR] + "-" + splitDate[MOUNTH] + "-" + splitDate[DAY]);
		return getLatestDir(partitionDirPath);
	}
	
	private Path getLatestDir(Path partitionDirPath) throws IOException  {
		Path dirPath = null;
		long latestModificationTime = 0;
		if (this.fs.exists(partitionDirPath)){
			FileStatus[] listOfDirs = fs.listStatus(partitionDirPath);
			if (listOfDirs != null)
				for (FileStatus file : listOfDirs) {
					if (file.isDir())
						//take the latest partition
						if ( latestModificationTime < file.getModificationTime()) {
						 latestModificationTime = file.getModificationTime();
						 dirPath = file.getPath();
					}
				}
		}
		return null == dirPath ? partitionDirPath : dirPath;
	}
	
	public void setFileSystem( FileSystem fs) {
		  this.fs = fs;
	}
	
	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments)
			throws UDFArgumentException {
        if (arguments.length != PARAMS_COUNT_EXCH_RATE_TODAY && arguments.length != PARAMS_COUNT_EXCH_RATE_DATE_AS_PARAM) {
        	throw new UDFArgumentLengthException(
        			"EXP_FXRS_CURRENCY_CONVERT expects 3 or 4 arguments.");
        }
        if (!arguments[PARAM_VALUE].getTypeName().equalsIgnoreCase("double")
        		&& !arguments[PARAM_VALUE].getTypeName().equalsIgnoreCase("int")
        		&& !arguments[PARAM_VALUE].getTypeName().equalsIgnoreCase("float")
        		&& !arguments[PARAM_VALUE].getTypeName().equalsIgnoreCase("bigint")
        		&& !arguments[PARAM_VALUE].getTypeName().equalsIgnoreCase("smallint")) {
        	throw new UDFArgumentTypeException(PARAM_VALUE, "constant of type [double | int | float | short | long] "
        			+"is expected as 0 argument. '" + arguments[PARAM_VALUE].getTypeName() + " is found.");
        }
        if (!arguments[PARAM_FROM].getTypeName().equalsIgnoreCase("string")) {
        	throw new UDFArgumentTypeException(PARAM_FROM, "constant of type string"
        			+" is expected as 1 argument. '" + arguments[PARAM_FROM].getTypeName() + " is found.");
        }
        if (!arguments[PARAM_TO].getTypeName().equalsIgnoreCase("string")) {
        	throw new UDFArgumentTypeException(PARAM_TO, "constant of type string"
        			+" is expected as 2 argument. '" + arguments[PARAM_TO].getTypeName() + " is found.");
        }
        if (arguments.length == PARAMS_COUNT_EXCH_RATE_DATE_AS_PARAM && !arguments[PARAM_DATE].getTypeName().equalsIgnoreCase("string")) {
        	throw new UDFArgumentTypeException(PARAM_DATE, "constant of type string"
        			+" is expected as 3 argument. '" + arguments[PARAM_DATE].getTypeName() + " is found.");
        }

        valueOI = (PrimitiveObjectInspector)arguments[PARAM_VALUE];
        argumentOIs = arguments;
        return PrimitiveObjectInspectorFactory.writableDoubleObjectInspector;

	}

	@Override
	public Object evaluate(DeferredObject[] dos) throws HiveException {
		if (null == dos[PARAM_VALUE].get() || null == dos[PARAM_FROM].get() || null == dos[PARAM_TO].get()
				|| (dos.length == PARAMS_COUNT_EXCH_RATE_DATE_AS_PARAM && null == dos[PARAM_DATE].get())) {
			return null;
			}
		double value = PrimitiveObjectInspectorUtils.getDouble(dos[PARAM_VALUE].get(), valueOI);
		String from = ((StringObjectInspector)argumentOIs[PARAM_FROM]).getPrimitiveJavaObject(dos[PARAM_FROM].get());
		String to = ((StringObjectInspector)argumentOIs[PARAM_TO]).getPrimitiveJavaObject(dos[PARAM_TO].get());
		Double result = null;
		if (dos.length == PARAMS_COUNT_EXCH_RATE_TODAY) {
			result = convert(value, from, to, currentDate);
			return null != result ? new DoubleWritable(result) : null;
		}
		else {
			String date = ((StringObjectInspector)argumentOIs[PARAM_DATE]).getPrimitiveJavaObject(dos[PARAM_DATE].get());
			result = convert(value, from, to, date);
			return null != result ? new DoubleWritable(result) : null;
		}

	}

	@Override
	public String getDisplayString(String[] strings) {
		StringBuilder buf = new StringBuilder();
		buf.append("EXP_FXRS_CURRENCY_CONVERT(");
		for (int i = 0; i < strings.length; i++)
		{
			String string = strings[i];
			if (i > 0)
			{
				buf.append(',');
			}
			buf.append(string);
		}
		buf.append(')');
		return buf.toString();
	}

}
