-- Example for hive.sh: loads the tables beside this file, adds the function jar and calls every function.
ADD JAR ${jar};

CREATE TEMPORARY FUNCTION first_value AS 'com.ixrezo.edw.hive.GenericUDFFirstValue';
CREATE TEMPORARY FUNCTION row_number AS 'com.ixrezo.edw.hive.GenericUDFRowNumber';
CREATE TEMPORARY FUNCTION expe_lag AS 'com.ixrezo.edw.hive.GenericUDFLag';
CREATE TEMPORARY FUNCTION expe_lagconcat AS 'com.ixrezo.edw.hive.GenericUDFLagConcat';
CREATE TEMPORARY FUNCTION expe_lagignorenull AS 'com.ixrezo.edw.hive.GenericUDFLagIgnoreNull';
CREATE TEMPORARY FUNCTION expe_running_max AS 'com.ixrezo.edw.hive.GenericUDFRunningMax';
CREATE TEMPORARY FUNCTION expe_running_min AS 'com.ixrezo.edw.hive.GenericUDFRunningMin';
CREATE TEMPORARY FUNCTION exp_running_sum AS 'com.ixrezo.edw.hive.GenericUDFRunningSum';
CREATE TEMPORARY FUNCTION exp_running_sum_limit AS 'com.ixrezo.edw.hive.GenericUDFRunningSumLimit';
CREATE TEMPORARY FUNCTION running_max_int AS 'com.ixrezo.edw.hive.RunningMaxInt';
CREATE TEMPORARY FUNCTION running_sum AS 'com.ixrezo.edw.hive.RunningSum';
CREATE TEMPORARY FUNCTION gmt_add AS 'com.ixrezo.edw.hive.UDFGMTTimeAdd';
CREATE TEMPORARY FUNCTION exp_collect_struct AS 'com.ixrezo.edw.hive.udaf.GenericUDAFCollectStruct';
CREATE TEMPORARY FUNCTION exp_unixtime2tz AS 'com.ixrezo.edw.hive.udf.UDFUnixtimeToTimezone';
CREATE TEMPORARY FUNCTION exp_validate_xml AS 'com.ixrezo.edw.hive.udf.UDFValidateXml';
CREATE TEMPORARY FUNCTION exp_date_key AS 'com.ixrezo.edw.hive.udf.GenericUDFDateDMDateKey';
CREATE TEMPORARY FUNCTION exp_day_nbr_in_month AS 'com.ixrezo.edw.hive.udf.GenericUDFDateDMDayInMonth';
CREATE TEMPORARY FUNCTION exp_day_nbr_in_year AS 'com.ixrezo.edw.hive.udf.GenericUDFDateDMDayInYear';
CREATE TEMPORARY FUNCTION exp_day_name AS 'com.ixrezo.edw.hive.udf.GenericUDFDateDMDayName';
CREATE TEMPORARY FUNCTION exp_fxrs_currency_convert AS 'com.ixrezo.edw.hive.udf.GenericUDFCurrencyConvertFXRS';
CREATE TEMPORARY FUNCTION validate_date_format AS 'com.ixrezo.edw.hive.udf.validator.DateFormatValidator';
CREATE TEMPORARY FUNCTION validate_date_offset AS 'com.ixrezo.edw.hive.udf.validator.DateOffsetValidator';
CREATE TEMPORARY FUNCTION validate_decimal AS 'com.ixrezo.edw.hive.udf.validator.DecimalValidator';
CREATE TEMPORARY FUNCTION validate_geo AS 'com.ixrezo.edw.hive.udf.validator.GeoValidator';
CREATE TEMPORARY FUNCTION validate_number_in_range AS 'com.ixrezo.edw.hive.udf.validator.NumberInRangeValidator';
CREATE TEMPORARY FUNCTION validate_string_length AS 'com.ixrezo.edw.hive.udf.validator.StringLengthValidator';
CREATE TEMPORARY FUNCTION validate_short AS 'com.ixrezo.edw.hive.udf.validator.ShortNumberValidator';
CREATE TEMPORARY FUNCTION validate_int AS 'com.ixrezo.edw.hive.udf.validator.IntegerNumberValidator';
CREATE TEMPORARY FUNCTION validate_long AS 'com.ixrezo.edw.hive.udf.validator.LongNumberValidator';
CREATE TEMPORARY FUNCTION validate_positive_short AS 'com.ixrezo.edw.hive.udf.validator.PositiveShortNumberValidator';
CREATE TEMPORARY FUNCTION validate_positive_int AS 'com.ixrezo.edw.hive.udf.validator.PositiveIntegerNumberValidator';
CREATE TEMPORARY FUNCTION validate_positive_long AS 'com.ixrezo.edw.hive.udf.validator.PositiveLongNumberValidator';
CREATE TEMPORARY FUNCTION exp_sliding_count AS 'com.ixrezo.edw.hive.udf.window.SlidingCount';
CREATE TEMPORARY FUNCTION exp_sliding_sum AS 'com.ixrezo.edw.hive.udf.window.SlidingSum';
CREATE TEMPORARY FUNCTION exp_sliding_bidist_count AS 'com.ixrezo.edw.hive.udf.window.SlidingBiDistinctCount';
CREATE TEMPORARY FUNCTION exp_dim_get_string AS 'com.ixrezo.edw.hive.udf.dimservice.GenericUDFDimGetString';
CREATE TEMPORARY FUNCTION exp_dim_get_map AS 'com.ixrezo.edw.hive.udf.dimservice.GenericUDFDimGetMap';
CREATE TEMPORARY FUNCTION exp_dim_get_string_for_date AS 'com.ixrezo.edw.hive.udf.dimservice.GenericUDFDimGetStringForDate';
CREATE TEMPORARY FUNCTION exp_dim_get_map_for_date AS 'com.ixrezo.edw.hive.udf.dimservice.GenericUDFDimGetMapForDate';

CREATE TABLE players (id INT, name STRING, gender STRING, points INT) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t';
LOAD DATA LOCAL INPATH '${example}/players.txt' INTO TABLE players;
CREATE TABLE events (id INT, name STRING, email STRING, points BIGINT, create_time TIMESTAMP) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t';
LOAD DATA LOCAL INPATH '${example}/events.txt' INTO TABLE events;
CREATE TABLE samples (id INT, val STRING, d STRING, fmt STRING, ts STRING, grain STRING, unixtime BIGINT, xml STRING) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t';
LOAD DATA LOCAL INPATH '${example}/samples.txt' INTO TABLE samples;
CREATE TABLE lookups (customer STRING, product STRING, day BIGINT) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t';
LOAD DATA LOCAL INPATH '${example}/lookups.txt' INTO TABLE lookups;
CREATE TABLE amounts (amount DOUBLE, from_cur STRING, to_cur STRING, day STRING) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t';
LOAD DATA LOCAL INPATH '${example}/amounts.txt' INTO TABLE amounts;

-- Partition functions over rows ordered by their keys.
SELECT id, name, gender, points,
    first_value(points, gender), row_number(gender), expe_lag(points, gender), expe_lagconcat(name, gender),
    expe_lagignorenull(points, gender), expe_running_max(points, gender), expe_running_min(points, gender),
    exp_running_sum(points, gender), exp_running_sum_limit(points, 2, gender),
    running_max_int(points, gender, 'a', 1, 'b', 'c', 'd'), running_sum(id)
FROM (SELECT id, name, gender, points FROM players ORDER BY gender, id) sp;

-- exp_collect_struct in a GROUP BY, with and without its condition.
SELECT gender, exp_collect_struct(named_struct('id', id, 'name', name)),
    exp_collect_struct(named_struct('id', id, 'points', points), points > 10)
FROM players GROUP BY gender;

-- Sliding time windows of 7 days over rows distributed by name and sorted by time.
SELECT id, name, email, points, create_time,
    exp_sliding_count(create_time, 7, 'days', name), exp_sliding_sum(points, create_time, 7, 'days', name),
    exp_sliding_bidist_count(email, create_time, 7, 'days', name)
FROM (SELECT * FROM events DISTRIBUTE BY name SORT BY name, create_time) sp;

-- Dates, times and XML.
SELECT id, d, fmt, exp_date_key(d, fmt), exp_day_nbr_in_month(d, fmt), exp_day_nbr_in_year(d, fmt), exp_day_name(d, fmt),
    ts, grain, gmt_add(ts, 2, grain), unixtime, exp_unixtime2tz(unixtime, 'America/New_York', 'yyyy-MM-dd HH:mm z'),
    xml, exp_validate_xml(xml)
FROM samples;

-- Validators: an empty result means valid, FAILED (or the given message) means not.
SELECT id, val, validate_short(val), validate_int(val), validate_long(val), validate_positive_short(val),
    validate_positive_int(val), validate_positive_long(val), validate_decimal(val, 5, 3, 'bad decimal'),
    validate_geo(val), validate_number_in_range(val, CAST(-50000 AS BIGINT), CAST(100000 AS BIGINT), 'out of range'),
    validate_string_length(val, 5, 'too long'), validate_date_format(d, fmt, 'ok', 'bad date', false),
    validate_date_offset(d, 3, '2012-01-01', '2012-08-08', 'ok', 'out of range', false)
FROM samples;

-- Dimension lookups in the tables under example/hbase (hbase.rootdir): type 1 by key, type 2 by date.
SELECT customer, product, day,
    exp_dim_get_string('dim_customer', customer, 'name'), exp_dim_get_string('dim_customer', array(customer, 'EU'), 'name'),
    exp_dim_get_map('dim_customer', customer, map('cacheSize', '0')),
    exp_dim_get_string_for_date('dim_product', product, 'price', day),
    exp_dim_get_string_for_date('dim_product', array('P2', 'EU'), 'name', day, map('cacheSize', '10')),
    exp_dim_get_map_for_date('dim_product', product, day)['name']
FROM lookups;

-- Exchange rates as the warehouse holds them: a SequenceFile partition per day under
-- /data/common/LZ/FXRS_EXCH_RATE/<day>/<load>, which exp_fxrs_currency_convert reads.
CREATE TABLE rates_src (from_cur STRING, to_cur STRING, rate_type STRING, rate DOUBLE) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t';
LOAD DATA LOCAL INPATH '${example}/rates.txt' INTO TABLE rates_src;
CREATE EXTERNAL TABLE fxrs_exch_rate (from_cur STRING, to_cur STRING, rate_type STRING, rate DOUBLE)
    PARTITIONED BY (day STRING) STORED AS SEQUENCEFILE LOCATION '/data/common/LZ/FXRS_EXCH_RATE';
ALTER TABLE fxrs_exch_rate ADD PARTITION (day = '2012-08-03') LOCATION '/data/common/LZ/FXRS_EXCH_RATE/2012-08-03/load1';
INSERT OVERWRITE TABLE fxrs_exch_rate PARTITION (day = '2012-08-03') SELECT * FROM rates_src;
SELECT amount, from_cur, to_cur, day, exp_fxrs_currency_convert(amount, from_cur, to_cur, day) FROM amounts;
