/*
 * Fetches upcoming departures for one route and stop from a remote JSON schedule service and turns
 * them into an HTML summary stored through EstimateTimeInfo. refreshRoute splits a three-part
 * route key, hands routes whose company field is not one of a few codes to ArrivalCalculator, and
 * otherwise builds the request URL with a key from nextApiKey and calls updateEstimates.
 * updateEstimates reuses a response cached per route and stop location for up to 30 seconds in
 * static maps shared by every instance, keeps departures whose line short name matches the route,
 * and for stops served in both directions also filters by destination. After the fetch, the
 * caller-supplied map of requested routes is flagged under the caller's lock.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageFetcher {

	public static final String BOM = "\uFEFF";
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	/**
	 * Replaced wholesale by setApiKeys; nextApiKey picks from it either randomly or round-robin.
	 */
	public static String[] apiKeys = { "YOUR_TISSEO_API_KEY" };
	/**
	 * When true, nextApiKey cycles through apiKeys in order using keyIndex instead of picking at
	 * random.
	 */
	public static boolean rotateKeys = false;
	public static int keyIndex = 0;
	public static int limit = 500;
	/**
	 * Keyed by "routeId&stopLocationId"; holds the Date of the last response whose departures
	 * array parsed, and gates the 30-second reuse in updateEstimates.
	 */
	static HashMap lastFetchTimes = new HashMap();
	/**
	 * Same keys as lastFetchTimes; holds the parsed departures JSONArray to reuse within the cache
	 * window.
	 */
	static HashMap cachedDepartures = new HashMap();
	static boolean useCache = true;

	/**
	 * Set by refreshRoute; markRequested reads and updates Integer statuses in it while holding
	 * lock.
	 */
	HashMap requestedRoutes;
	Object lock;
	/**
	 * Reset to false at the start of updateEstimates; set true on a completed update and also when
	 * a JSONException ends it.
	 */
	public boolean fetchSucceeded = false;
	public boolean verbose = false;
	String cityCode = "sin";

	HashMap stopCache = new HashMap();
	HashMap routeCache = new HashMap();
	HashMap timeCache = new HashMap();
	HashMap infoCache = new HashMap();
	public String message = "";

	/**
	 * A random index is computed first and then overridden when rotation is on. With three keys
	 * and rotation, successive calls return indexes 0, 1, 2, 0; without it, a random value of 0.7
	 * gives index 2.
	 */
	public static synchronized String nextApiKey() {
		int count = apiKeys.length;
		double d = Math.random();
		int index = (int) (d * count);
		if (index >= count) {
			index = 0;
		}

		if (rotateKeys) {
			index = keyIndex;
			keyIndex = index + 1;
			if (keyIndex == count) {
				keyIndex = 0;
			}
		}

		return apiKeys[index];
	}

	/**
	 * Hours are truncated toward zero and minutes are the absolute remainder: a raw offset of
	 * -3h30 gives hours -3 and minutes 30, printed as "(GMT-3:30) id" because %d supplies the
	 * minus sign; a zero offset takes the else branch as "(GMT0:00) id".
	 */
	private static String formatGmtOffset(TimeZone timeZone) {
	    long hours = TimeUnit.MILLISECONDS.toHours(timeZone.getRawOffset());
	    long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset()) - 
	        TimeUnit.HOURS.toMinutes(hours));
	    String result = "";
	    if (hours > 0) {
	        result = String.format("(GMT+%d:%02d) %s", hours, minutes, timeZone.getID());
	    } else {
	        result = String.format("(GMT%d:%02d) %s", hours, minutes, timeZone.getID());
	    }
	    
	    return result;
	}
	
	/**
	 * For non-null input, split returns at least one element, so apiKeys is always replaced; keys
	 * are not trimmed, so "a, b" stores " b". A null argument throws inside the try and leaves the
	 * old keys unchanged.
	 */
	public static void setApiKeys(String s) {
		try {
			String[] streams = s.split(",");
			if (streams.length > 0) {
				apiKeys = new String[streams.length];
				for (int i = 0; i < streams.length; i++) {
					apiKeys[i] = streams[i];
				}
			}
		} catch (Exception e) {
		}
	}
	
	public static void main(String[] args) {
		
		double s = secondsUntilParis("2019-06-26 03:00");
		
		System.out.println(s/60.0);
		
		PageFetcher fetcher = new PageFetcher();
		// Route and stop lookups in printStopsUrl and refreshRoute read this database, so it must
		// be initialized first.
		ReadBusInfoDB.initialize("citydb/bustoulouse", "en");
		
		printStopsUrl();
		
		// Key format is routeId&stopLocationId&stopId, where the text after the underscore in
		// stopId is the direction compared by matchesDirection.
		fetcher.refreshRoute("tou11821949021891621&tou3377699720882922&tou3377699720882922_0", new HashMap(), new Object());
		EstimateTimeInfo.printEstimateTime();
	}

	/**
	 * Interprets the text as Europe/Paris local time and returns whole seconds from now, negative
	 * when already past and 0 when parsing fails. parse reads from the start and ignores trailing
	 * text, so "2019-06-26 03:00:00" parses as 03:00; two minutes before that it returns 120.
	 */
	public static long secondsUntilParis(String datetime) {
		long seconds = 0;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
			simpleDateFormat.setTimeZone(tz);
			Date futureDate = simpleDateFormat.parse(datetime);
			Date currentDate = new Date();
	        long diff = futureDate.getTime() - currentDate.getTime();
	        seconds = diff/1000;
			
		}catch(Exception e) {}
		
		return seconds;
	}
	
	
	public static void printSydneyTime() {
		try {

			// The quoted 'Z' is matched as literal text, so the timestamp is read in the JVM
			// default time zone before ten hours are added.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			
			Date parsedDate = simpleDateFormat.parse("2019-06-23T21:05:00Z");
			long timestamp = parsedDate.getTime();
			int hours10 = 1000 * 60 * 60 * 10;
			long dataTime = timestamp + hours10;
			Date date = new Date(dataTime);
			int month = date.getMonth();
			int day = date.getDate();
			
			
			System.out.println(date.toString());

			final Calendar calendar = Calendar.getInstance();
		    calendar.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
		    int curDate = calendar.get(Calendar.DATE);
		    int curMonth = calendar.get(Calendar.MONTH);
		    int hour = calendar.get(Calendar.HOUR_OF_DAY);
		    
		    
			
		}catch(Exception e) {}
	}
	
	/**
	 * Takes characters 11 to 15 of a "yyyy-MM-dd HH:mm..." string, so "2019-06-26 03:00:00" yields
	 * "03:00"; input shorter than 16 characters yields "".
	 */
	public static String extractHourMinute(String datetime) {
		String time = "";
		try {
			time = datetime.substring(11, 16);
		}catch(Exception e) {
			
		}
		return time;
	}
	
	public static void printStopsUrl() {
		
		PageFetcher fetcher = new PageFetcher();
		String routeKey = "tou11821949021891621";
		RouteInfo info = ReadBusInfoDB.getRouteInfo(routeKey);
	
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeKey);
		StringBuilder stopIds = new StringBuilder();
		for (int i = 0; i < stops.size(); i++) {
			StopInfo stop = (StopInfo) stops.get(i);
			String stopCode = stop.stopId;
			String stopPointId = stop.stopLocationId;
			if ((!stopIds.toString().isEmpty()) && (!stopIds.toString().isEmpty())) {
				stopIds.append(",");
			}

			// Drops the three-character city prefix, e.g. "tou11821949021891621" becomes
			// "11821949021891621".
			stopIds.append(stopPointId.substring(3));
		}
		
		String lineId = info.routeId.substring(3);
		String x = (""+StringDecoder2.decode(1));
		String url = x + "api." + "tisseo.fr/v1/stops_schedules.json?stopsList=" + stopIds.toString() + "&lineId=" + lineId + "&key=" + PageFetcher.nextApiKey();
		
		EstimateTimeInfo.printEstimateTime();
	}
	
	public static void printTimeZones() {
		String[] allIDs = TimeZone.getAvailableIDs();
		for (String id : allIDs) {
			System.out.println(formatGmtOffset(TimeZone.getTimeZone(id)));
		}
		
		System.out.println("\nTotal TimeZone ID " + allIDs.length);
	}
	
	/**
	 * Scores the reply's destination against the route's destination and departure names; a higher
	 * score for the destination means direction "0", otherwise "1", and this must equal the part
	 * after the first underscore of stopId. Any exception, such as a stopId without an underscore,
	 * leaves the result true so the departure is kept.
	 */
	public boolean matchesDirection(RouteInfo routeInfo, String stopId, String destination) {

		boolean matched = true;
		try {
			HashMap destinationCounts = Util.stringCount(routeInfo.destination.toLowerCase());
			HashMap departureCounts = Util.stringCount(routeInfo.departure.toLowerCase());
			HashMap targetCounts = Util.stringCount(destination.toLowerCase());
			double distance1 = Util.stringSimilarity(destinationCounts, targetCounts);
			double distance2 = Util.stringSimilarity(departureCounts, targetCounts);
			String[] splitArray = stopId.split("_");
			String goBackExpected = splitArray[1];

			String goBackActual = "1";
			if (distance1 > distance2) {
				goBackActual = "0";
			}
			
			matched = goBackExpected.equals(goBackActual);
		} catch (Exception e) {
		}
		return matched;
	}
	
	public boolean updateEstimates(String routeIdStopId, String cityCode, String url, String goback) {
		boolean success = true;
		JSONArray arrayDepartures = null;

		fetchSucceeded = false;
		try {
			ReadBusInfoDB.log("Download RouteIdStopId: "+routeIdStopId);
			// Fewer than three parts throws ArrayIndexOutOfBoundsException, which the final catch
			// turns into a false return.
			String[] array = routeIdStopId.split("&");
			String routeId = array[0];
			String stopLocationId = array[1];
			String stopId = array[2];
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			String[] goBacks = {"0", "1"};
			//check if bidirectional route
			int hitCount = 0;
			// Counts how many of the two direction values have a stop at this location; the break
			// keeps each direction to one hit, so hitCount is at most 2 and only equals 2 when
			// both directions serve the stop.
			for (int y = 0; y < goBacks.length; y++) {
				String goBackValue = goBacks[y];
				for (int i = 0; i < stops.size(); i++) {
					StopInfo stopRef = (StopInfo)stops.get(i);
					if (stopRef.goBack.equals(goBackValue)) {
						boolean equal = stopRef.stopLocationId.equals(stopLocationId);
						if (equal) {
							hitCount++;
							break;
						}
					}
				}
			}
			
			boolean bidirectional = false;
			if (hitCount >= 2) {
				bidirectional = true;
			}
			boolean cached = false;
			String cacheKey = routeId + "&" + stopLocationId;
			Date lastEstimateFetched = (Date) lastFetchTimes.get(cacheKey);

			// A cache entry younger than 30 seconds is reused without a request; older or missing
			// entries fall through to a download.
			if ((useCache) && (lastEstimateFetched != null)) {
				long timePast = new Date().getTime() - lastEstimateFetched.getTime();
				//use cache if last fetched no more than 30 seconds ago
				if (timePast < 30000) {
					arrayDepartures = (JSONArray) cachedDepartures.get(cacheKey);
					cached = true;
					ReadBusInfoDB.log("Use Cache: "+stopLocationId);
				}

			}

			if (!cached) {
				// keep the API key out of the logs
				String urlForLog = url.replaceAll("key=[^&]*", "key=***");
				if (this.verbose) {
					System.out.println("[BUS] Downloading ...." + urlForLog);
				}
				ReadBusInfoDB.log("Downloading..."+urlForLog);
				HttpURLConnection con = null;
				URL requestUrl = new URL(url);
				con = (HttpURLConnection) requestUrl.openConnection();
				con.setRequestMethod("GET");

				con.setRequestProperty("accept", "application/json");
				con.setRequestProperty("User-Agent", USER_AGENT);
				// Any non-200 reply leaves arrayDepartures null, so the method returns false after
				// disconnecting.
				int responseCode = con.getResponseCode();
				if (responseCode == 200) {

					InputStream is = con.getInputStream();
					Reader reader = new InputStreamReader(is);
					BufferedReader buffer = new BufferedReader(reader);
					StringBuilder sb = new StringBuilder();
					String line = "";
					while ((line = buffer.readLine()) != null) {
						sb.append(line);
					}
					buffer.close();
					reader.close();
					is.close();
					if (this.verbose) {
						System.out.println(sb.toString());
					}
					ReadBusInfoDB.log(sb.toString());
					// A reply without departures.departure is swallowed here, leaving
					// arrayDepartures null; only parsed arrays are cached, so failed replies are
					// retried on the next call.
					try {
						JSONObject objectReport = new JSONObject(sb.toString());
						arrayDepartures = objectReport.getJSONObject("departures").getJSONArray("departure");
					} catch (Exception e) {
					}

					if (arrayDepartures != null) {
						lastFetchTimes.put(cacheKey, new Date());
						cachedDepartures.put(cacheKey, arrayDepartures);
					}
				} else if (this.verbose) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}

				con.disconnect();
			}

			if (arrayDepartures == null) {
				return false;
			}
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

			String shortName = "";
			if (routeInfo != null) {
				shortName = routeInfo.name;
			}

			if (arrayDepartures != null) {
				StringBuilder updateEstimate = new StringBuilder();
				int departureCount = 0;
				int index = 0;
				boolean first = true;
				String expectedFirst = "";
				int minFirst = -1;
				// Stops after three accepted departures; entries for other lines or the wrong
				// direction are skipped without being counted.
				while (index < arrayDepartures.length()) {
					if (departureCount >= 3) {
						break;
					}
					JSONObject jsonObj = arrayDepartures.getJSONObject(index);
					JSONObject line = jsonObj.getJSONObject("line");
					String s = line.getString("shortName");
					if (s.equals(shortName)) {
						if (this.verbose) {
							System.out.println(jsonObj);
						}
						JSONArray destinationArray = jsonObj.getJSONArray("destination");
						// An empty destination array throws JSONException, which ends the whole
						// update through the outer catch.
						JSONObject destinationObj = destinationArray.getJSONObject(0);
						String destination = destinationObj.getString("name");

						boolean skip = false;
						if ((bidirectional) && (!destination.isEmpty())) {
							skip = !matchesDirection(routeInfo, stopId, destination);
						}
						if (!skip) {
							String realTimeString = jsonObj.getString("realTime");
							boolean realTime = !realTimeString.toLowerCase().contains("no");
							if (first) {
								// The first accepted departure triggers an insert with null fields
								// and -1 before the final insert with the built text.
								EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
								first = false;
							}
							// Holds seconds from secondsUntilParis; -3 remains when dateTime is
							// missing, and -98 marks non-real-time or already-past departures.
							int minuteInt = -3;
							String time = "";
							
							try {
								String datetime = jsonObj.getString("dateTime");
								minuteInt = (int)secondsUntilParis(datetime);
								
								if (!realTime) {
									minuteInt = -98;
									
								}
								//scheduled time may be earlier than current time
								if (minuteInt < 0) {
									minuteInt = -98;
								} 
								time = extractHourMinute(datetime);
							}catch(Exception e) {}

							String minute = "";

							String pre = "";
							if (departureCount == 0) {
								pre = "To " + destination + "<br>";
							}

							// Values are seconds: 45 shows "<1 min", and 150 rounds
							// Math.round(2.5) to "3 min"; later departures are prefixed "next2",
							// "next3".
							if ((minuteInt >= 0)) {
								if (minuteInt <= 60) {
									minute = pre + "● <b><font color=\"#0000aa\">&lt;1 min</font></b>";
								} else if (departureCount == 0) {
									minute = pre + "● <b><font color=\"#0000aa\">" + Math.round(minuteInt / 60.0) + " min</font></b>";
								} else {
									minute = pre + "● next" + (departureCount + 1) + ": <b><font color=\"#0000aa\">" + Math.round(minuteInt / 60.0)
											+ " min</font></b>";
								}
								
								if (!time.isEmpty()) {
									minute += " (" +  "" + "Depart at: "+ time + ")";
								}
							} else {
								// Negative markers show the planned time instead, or an empty
								// entry when no time was read; that empty entry is still appended
								// and counted.
								if (time.isEmpty()) {
									minute = "";
								} else if (departureCount == 0) {
									minute = pre + "● <b><font color=\"#0000aa\">Planned depart at: "+time+"</font></b>";
								} else {
									minute = pre + "● next" + (departureCount + 1) + ": <b><font color=\"#0000aa\">Planned depart at: "+ time +"</font></b>";

								}
							}
							
							// Only the first accepted departure supplies the expected time and its
							// seconds value (or negative marker) for the final insert.
							if (departureCount == 0) {
								expectedFirst = time;
								minFirst = minuteInt;
							}
							

							if (!updateEstimate.toString().isEmpty()) {
								updateEstimate.append("<br>");
							}
							updateEstimate.append(minute);
							departureCount++;

						}
					}

					index++;

				}
				
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", expectedFirst, expectedFirst, minFirst, updateEstimate.toString());
			}

			success = true;
			this.fetchSucceeded = true;
		} catch (JSONException e) {
			this.fetchSucceeded = true;
			return false;
		} catch (MalformedURLException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}

		return success;
	}

	/**
	 * The middle key part loses its three-character prefix to form the stop point id, and the
	 * first three characters of routeId become cityCode, e.g. "tou".
	 */
	public boolean refreshRoute(String routeKey, HashMap requestedRoutes, Object lock) {
		this.requestedRoutes = requestedRoutes;
		this.lock = lock;
		String[] array = routeKey.split("&");
		if (array.length != 3) {
			return false;
		}
		String routeId = array[0];
		String stopId = array[1].substring(3);
		String goBack = array[2];
		String cityCode = routeId.substring(0, 3);
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

		try {
			// Uses the text before the first "#" of the company name; anything other than "bus"
			// (any case) or the codes 700, 712 and 714 is handled by ArrivalCalculator with the
			// argument 3. Exceptions here are swallowed and the request path below runs.
			String[] infos = routeInfo.getCompanyName().split("#");
			String company = infos[0];
			if ((!company.toLowerCase().equals("bus")) && (!company.equals("700")) && (!company.equals("712")) && (!company.equals("714"))) {
				ArrivalCalculator arrivalCalculator = new ArrivalCalculator();
				arrivalCalculator.verbose = verbose;
				if (!arrivalCalculator.refreshRoute(routeId, requestedRoutes, lock, 3)) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
		}

		String routeIdNew = routeInfo.routeId.substring(3);
		// The URL prefix comes from StringDecoder2.decode(1), and CsvLineParser.pathSuffix() is
		// inserted after the endpoint name.
		String x = (""+StringDecoder2.decode(1));
		String url = 
				x+"api."+"tisseo.fr/v1/stops_schedules" + CsvLineParser.pathSuffix() + ".json?stopPointId=" + stopId + "&lineId=" + routeIdNew + "&key="
		        + nextApiKey();
		
		boolean result = updateEstimates(routeKey, cityCode, url, goBack);
		
		// Runs whether or not the update succeeded, but only when a map and lock were both
		// supplied.
		if ((this.requestedRoutes != null) && (this.lock != null)) {
			markRequested(routeKey);
		}
		
		return result;
		

	}

	/**
	 * Under the caller's lock, sets status 1 only for keys already in the map; absent keys are not
	 * added. A null lock would make synchronized throw NullPointerException.
	 */
	public void markRequested(String routeKey) {
		synchronized (this.lock) {
			Integer requestStatus = (Integer) this.requestedRoutes.get(routeKey);
			if (requestStatus != null) {
				this.requestedRoutes.put(routeKey, Integer.valueOf(1));
			}
		}
	}
}
