/*
 * Imports an ECG study from a zipped .eev/.eevm file into the app's content provider. Import
 * unzips the matching entries into a temporary folder under the app's external files directory and
 * reads the first accepted .eev entry as a properties file. From it, CreateUser finds or adds the
 * patient, CreateEcg adds the ecg row with its conclusions text, and CreateSegment parses each
 * listed binary segment file and saves it under that ecg id. The calls must run in that order
 * because each step needs the id returned by the one before. The temporary folder's entries are
 * then deleted, and the caller receives a list telling whether the stored patient matched the
 * file.
 */
package com.cydadex.electrosmart.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.external.ZipManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

public class ECGImport {

	public ECGImport(){
	}

	/**
	 * The separator is appended before the prefix test so that a sibling such as temp_folder2/x is
	 * not taken as inside temp_folder; canonical paths resolve "..", so temp_folder/../x ends up
	 * outside and is rejected, and the base folder itself also fails the test.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	public ArrayList<String> Import(String Filename, Context context)throws FileNotFoundException{
		ArrayList<String> mUserInfo = null;
		String TEMPORAL_FOLDER=context.getExternalFilesDir(null) + "/temp_folder";
		// The extension is the text after the last dot, so "study.v2.eev" gives "eev"; a name
		// without a dot yields the whole name, which then fails the check below.
		String[] filenameArray = Filename.split("\\.");
		String extension = filenameArray[filenameArray.length-1];

		// Only these four exact spellings pass; anything else, such as "Eev", returns null before
		// anything is unzipped.
		if( !(extension.equals("eevm")||extension.equals("eev")||extension.equals("EEVM")||extension.equals("EEV"))){
			return null;
		}
		// The pattern given to ZipManager names .ecg, .eev and .inf entries and is matched
		// case-insensitively.
		ZipManager.unZip(Filename, TEMPORAL_FOLDER, Pattern.compile("^.*\\.ecg|.*\\.eev|.*\\.inf$",Pattern.CASE_INSENSITIVE));
		// Accepts names ending in .eev or .EEV and also any subdirectory of the listed folder.
		FilenameFilter filterEev = new FilenameFilter(){
			File f;

			@Override
			public boolean accept(File dir, String filename) {
				if(filename.endsWith(".eev") || filename.endsWith(".EEV")){
					return true;
				}
				else{
					f = new File(dir.getAbsolutePath()+"/"+filename);
					return f.isDirectory();
				}
			}
		};

		File temp_directory = new File(TEMPORAL_FOLDER);
		if(temp_directory.isDirectory()){
			//Determinar ecg files
			String[] filesEev = temp_directory.list(filterEev);
			// Only the first listed entry is read as the study's properties, and File.list gives
			// no ordering guarantee.
			if(filesEev.length > 0){
				Properties eevFileProperty = new Properties();
				try {
					FileInputStream eevStream = new FileInputStream(temp_directory.getAbsolutePath() + File.separator + filesEev[0]);
					// Properties.load reads key=value lines as ISO 8859-1 text.
					eevFileProperty.load(eevStream);
					eevStream.close();

					/*
					 * Preparando datos para ususario y ecg para el EcgImport
					*/

					mUserInfo = new ArrayList<String>(9);
					// Missing keys get defaults; PA_DNI also falls back to "0" when present but
					// empty. CreateUser fills mUserInfo only when the stored patient differs from
					// these values.
					long mUserId = CreateUser(
							eevFileProperty.getProperty("TD_DESCRIPCION") != null ? eevFileProperty
									.getProperty("TD_DESCRIPCION") : "DNI", !eevFileProperty
									.getProperty("PA_DNI", "").equals("") ? eevFileProperty
									.getProperty("PA_DNI") : "0", eevFileProperty
									.getProperty("PA_FECHA_NAC") != null ? eevFileProperty
									.getProperty("PA_FECHA_NAC") : "01/01/1970", eevFileProperty
									.getProperty("PA_NOMBRE") != null ? eevFileProperty
									.getProperty("PA_NOMBRE") : "first name", eevFileProperty
									.getProperty("PA_APELLIDO") != null ? eevFileProperty
									.getProperty("PA_APELLIDO") : "Last name", eevFileProperty
									.getProperty("PA_SEXO") != null ? eevFileProperty
									.getProperty("PA_SEXO") : "1", context, mUserInfo);
					File conclusions = null;
					// The conclusions file is used only when its canonical path stays inside the
					// temporary folder; otherwise the ecg is created with empty conclusions.
					if(eevFileProperty.getProperty("EEV_CONCLUSIONES") != null){
						File conclusionsFile = new File(temp_directory.getAbsolutePath()+File.separator+eevFileProperty.getProperty("EEV_CONCLUSIONES"));
						if(isInsideFolder(temp_directory, conclusionsFile))
							conclusions = conclusionsFile;
					}
					// ES_FECHA must be in dd/MM/yyyy form, which is the only format CreateEcg
					// parses.
					long mEcgId = CreateEcg(eevFileProperty.getProperty("ES_FECHA"), mUserId,conclusions, context);

					/*
					 * Fin de Preparación
					 */
					int cantRegs = Integer.parseInt(eevFileProperty
							.getProperty("Cantidad").substring(10));
					// The segment count is the integer after the first ten characters of the
					// Cantidad value; segments are numbered 1 to that count, each with RegECG_i
					// (file path), RegECG_i_DiaHora (date) and RegECG_i_FM (sampling frequency)
					// keys.
					for (int i = 1; i <= cantRegs; i++) {
						String segmentPath = temp_directory.getAbsolutePath()+File.separator+eevFileProperty.getProperty("RegECG_"+i);
						// A segment path resolving outside the temporary folder is skipped while
						// the remaining segments are still imported.
						if (!isInsideFolder(temp_directory, new File(segmentPath))) {
							continue;
						}
						CreateSegment(segmentPath, mEcgId, eevFileProperty.getProperty("RegECG_"+i+"_DiaHora"), eevFileProperty.getProperty("RegECG_"+i
						+"_FM"), context);
					}
				} catch (IOException e) {
					// Any IOException sets the result to null, although user and ecg rows inserted
					// before the failure remain in the database.
					e.printStackTrace();
					ArrayList<String> mReturnValues = new ArrayList<String>(1);
					mReturnValues.add("false");
					mUserInfo = null;
				}
			}
			// Each entry is renamed with the current time in milliseconds appended, and that
			// renamed path is then deleted; the folder itself is handled the same way afterwards.
			for (String s:temp_directory.list()){
				File f = new File(temp_directory,s);
				File to = new File(f.getAbsolutePath()+System.currentTimeMillis());
				f.renameTo(to);
				to.delete();
			}
			File dir = new File(TEMPORAL_FOLDER);
			File to = new File(dir.getAbsolutePath()+System.currentTimeMillis());
			dir.renameTo(to);
			to.delete();
		}
		// null when no study was read or reading it failed; ["true"] when the patient matched or was added; the nine
		// values of CreateUser when the stored patient differs
		if (mUserInfo != null && mUserInfo.isEmpty()){
			mUserInfo.add("true");
		}
		return mUserInfo;
	}

	/**
	 * 
	 * Creates in the DB a segment of the imported ecg, read from its file
	 * @param mPath
	 * 		Path of the segment file
	 * @param ecgId
	 * 		Id of the ecg the segment belongs to
	 * @param mRegDate
	 * 		Registration date of the segment
	 * @param FM
	 * 		Sampling frequency of the segment
	 * @param context
	 * 		Context used to access the DB
	 * @return id of the saved segment, 0 if it could not be saved
	 */
	private static long CreateSegment(String mPath, Long ecgId, String mRegDate,String FM,Context context) {
		// Stays 0 when the file is missing, any caught exception occurs or saving fails.
		long id=0;

		SegmentObject mSegment;
		byte[] readInt = new byte[4];
		byte[] readShort = new byte[2];
		byte[] readChar = new byte[1];
		byte[] readDouble = new byte[8];

		// These defaults (no channels, no points, threshold 1) remain whenever the file is too
		// short to hold the field.
		int nchannels = 0, points = 0;
		long bytes = 0;

		double origin=0,slope=0,qrs_threshold=1;
		int markernr;

		File f1=new File(mPath);
			// The file is little-endian while DataInputStream reads big-endian, so each field is
			// read raw into a byte array and reinterpreted with a LITTLE_ENDIAN ByteBuffer. Every
			// read is guarded by the running byte count against the file length, so a truncated
			// file leaves later fields at their defaults.
			if (f1.exists()){
				try {
					FileInputStream fis = new FileInputStream(f1);
					DataInputStream inp = new DataInputStream(fis);

					//l! reading debe ser en littler ENDIAN

					long fileL = f1.length();
					byte signatureLength = 0;
					// The layout begins with a one-byte signature length followed by that many
					// signature bytes.
					if ((bytes < fileL)) {
						signatureLength = inp.readByte();
						bytes++;
					}
					if ((bytes + signatureLength) <= fileL) {
						inp.skipBytes(signatureLength);
						bytes += signatureLength;
					}
					if ((bytes + 4) <= fileL) {
						inp.read(readInt);
						// This integer is read only to move the stream past it; its value is
						// discarded.
						ByteBuffer.wrap(readInt).order(ByteOrder.LITTLE_ENDIAN).getInt();
						bytes += 4;
					}
					if ((bytes + 4) <= fileL) {
						inp.read(readInt);
						nchannels = ByteBuffer.wrap(readInt).order(ByteOrder.LITTLE_ENDIAN).getInt();
						bytes += 4;
					}

					if ((bytes + 8) <= fileL) {
						inp.read(readDouble);
						origin=ByteBuffer.wrap(readDouble).order(ByteOrder.LITTLE_ENDIAN).getDouble();
						bytes += 8;
					}
					if ((bytes + 8) <= fileL) {
						inp.read(readDouble);
						slope=ByteBuffer.wrap(readDouble).order(ByteOrder.LITTLE_ENDIAN).getDouble();
						bytes += 8;
					}

					if ((bytes + 8) <= fileL) {
						inp.read(readDouble);
						qrs_threshold=ByteBuffer.wrap(readDouble).order(ByteOrder.LITTLE_ENDIAN).getDouble();
						bytes += 8;
					}
					
					if ((bytes + 4) <= fileL) {
						inp.read(readInt);
						points = ByteBuffer.wrap(readInt).order(ByteOrder.LITTLE_ENDIAN).getInt();
						bytes += 4;
					}
					
					// Samples are indexed [point][channel].
					float[][] segmentData = new float[points][nchannels];
					
					// A first block of the same size as the sample block (two bytes per point per
					// channel) is read and discarded.
					if ((bytes + (nchannels * 2 * points)) <= fileL) {
						for (int j = 0; j < nchannels; j++) {
							for (int i = 0; i < points; i++) {
								inp.read(readShort);
							}
						}
						bytes += (nchannels * 2 * points);
					}
					if ((bytes + 4) <= fileL) {
						inp.read(readInt);
						markernr = ByteBuffer.wrap(readInt).order(ByteOrder.LITTLE_ENDIAN).getInt();
						bytes += 4;
					}else{
						// -1 marks a missing marker count, so the marker position block below is
						// not skipped.
						markernr = -1;
					}
					// skip marker_pos
					if (markernr > 0 && !((bytes + markernr * 4) > fileL)) {
						inp.skipBytes(markernr * 4);
						bytes += markernr * 4;
					}
					if ((bytes + 1) <= fileL) {
						inp.read(readChar);
						ByteBuffer.wrap(readChar).order(ByteOrder.LITTLE_ENDIAN).get();
						bytes++;
					}
					// read samples
					if ((bytes + (nchannels * 2 * points)) <= fileL) {
						// The file stores samples channel after channel, and the loops transpose
						// them into point-major order.
						for (int j = 0; j < nchannels; j++) {
							for (int i = 0; i < points; i++) {
								inp.read(readShort);
								// Each raw short becomes raw * slope + origin; for example raw 100
								// with slope 0.5 and origin -2 gives 48.0.
								segmentData[i][j] = (float) (ByteBuffer.wrap(readShort).order(ByteOrder.LITTLE_ENDIAN).getShort() * slope + origin);
							}
						}
						bytes += (nchannels * 2 * points);
					}

					// read filters
					FiltersSettings mFiltersSettings = new FiltersSettings();
					if ((bytes + 1) <= fileL) {
						inp.read(readChar);
						// A flag is on when its byte is positive; zero or a negative byte leaves
						// it off.
						mFiltersSettings.Iir50Checked = ByteBuffer.wrap(readChar).order(ByteOrder.LITTLE_ENDIAN).get() > 0;
						bytes++;
					}
					if ((bytes + 1) <= fileL) {
						inp.read(readChar);
						mFiltersSettings.Iir60Checked = ByteBuffer.wrap(readChar).order(ByteOrder.LITTLE_ENDIAN).get() > 0;
						bytes++;
					}
					if ((bytes + 1) <= fileL) {
						inp.read(readChar);
						ByteBuffer.wrap(readChar).order(ByteOrder.LITTLE_ENDIAN).get();
						bytes++;
					}
					if ((bytes + 1) <= fileL) {
						inp.read(readChar);
						ByteBuffer.wrap(readChar).order(ByteOrder.LITTLE_ENDIAN).get();
						bytes++;
					}
					if ((bytes + 4) <= fileL) {
						inp.read(readInt);
						mFiltersSettings.LpValue = ByteBuffer.wrap(readInt).order(ByteOrder.LITTLE_ENDIAN).getInt();
						// Low-pass and high-pass settings are capped at 4, so 7 becomes 4;
						// negative values are kept.
						if (mFiltersSettings.LpValue > 4) {
							mFiltersSettings.LpValue = 4;
						}
						bytes += 4;
					}
					if ((bytes + 4) <= fileL) {
						inp.read(readInt);
						mFiltersSettings.HpValue = ByteBuffer.wrap(readInt).order(ByteOrder.LITTLE_ENDIAN).getInt();
						if (mFiltersSettings.HpValue > 4) {
							mFiltersSettings.HpValue = 4;
						}
						bytes += 4;
					}

					// read R waves positions
					int rWavesAmount = 0;
					if ((bytes + 4) <= fileL) {
						inp.read(readInt);
						rWavesAmount = ByteBuffer.wrap(readInt).order(ByteOrder.LITTLE_ENDIAN).getInt();
						bytes += 4;
					}
					// The array is sized from the count even when the positions do not fit in the
					// file, in which case all entries stay 0.
					int[] mQrs_List = new int[rWavesAmount];
					if ((bytes + rWavesAmount * 4) <= fileL) {
						for (int i = 0; i < rWavesAmount; i++) {
							inp.read(readInt);
							mQrs_List[i] = ByteBuffer.wrap(readInt).order(ByteOrder.LITTLE_ENDIAN).getInt();
						}
						bytes += rWavesAmount * 4;
					}

					if ((bytes + 1) <= fileL) {
						inp.read(readChar);
						ByteBuffer.wrap(readChar).order(ByteOrder.LITTLE_ENDIAN).get();
						bytes++;
					}
					if ((bytes + 4) <= fileL) {
						inp.read(readInt);
						ByteBuffer.wrap(readInt).order(ByteOrder.LITTLE_ENDIAN).getInt();
						bytes += 4;
					}
					byte[] ChannelName = new byte[4];
					if ((bytes + 4) <= fileL) {
						for(int i=0; i<4; i++) {
							inp.read(readChar);
							ChannelName[i] = ByteBuffer.wrap(readChar).order(ByteOrder.LITTLE_ENDIAN).get();
						}
						bytes += 4;
					}
					
					if ((bytes + 8) <= fileL) {
						inp.read(readDouble);
						long runtime = (long) ((ByteBuffer.wrap(readDouble).order(ByteOrder.LITTLE_ENDIAN).getDouble() - 25932.0) * 8.64E07);
						bytes += 8;
					}
					
					// read marker times
					double[] marker_time=new double[markernr];
					// Marker times follow as one little-endian double per marker.
					if ((bytes + marker_time.length * 8) <= fileL) {
						for (int i = 0; i < markernr; i++) {
							inp.read(readDouble);
							marker_time[i] = ByteBuffer.wrap(readDouble).order(ByteOrder.LITTLE_ENDIAN).getDouble();
						}
						bytes += marker_time.length * 8;
					}
					
					if ((bytes + 1) <= fileL) {
						inp.read(readChar);
						ByteBuffer.wrap(readChar).order(ByteOrder.LITTLE_ENDIAN).get();
						bytes++;
					}

					
					// fis is closed again after the segment is saved.
					inp.close();

					//Prepara variables para REGISTRAR EN BASE DE DATOS
					mSegment = new SegmentObject(segmentData);
					mSegment.setFilterSettings(mFiltersSettings);
					mSegment.setEcg(ecgId);

					mSegment.setQrsList(mQrs_List);
					mSegment.setThreshold((float)qrs_threshold);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					settings.getString("app_language", "");
					SimpleDateFormat df;
					// A value of ten characters or fewer is a date alone; a longer one also
					// carries a 12-hour time, and at 19 characters or more "a.m."/"p.m." are
					// shortened to "am"/"pm". The pattern has no am/pm field, and
					// SimpleDateFormat.parse ignores text after the pattern, so the marker is
					// handled below.
					if(mRegDate.length() <= 10){//Sin  hora
						df = new SimpleDateFormat("dd/MM/yyyy");
					}else{//Con Hora
						if(mRegDate.length() >= 19){//Formato a.m./p.m.
							mRegDate = mRegDate.replace("a.m.", "am");
							mRegDate = mRegDate.replace("p.m.", "pm");
						}
						df = new SimpleDateFormat(
								"dd/MM/yyyy hh:mm:ss");
					}
					Date date = df.parse(mRegDate);

					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					// A pm time is moved forward 12 hours, so 03:15:00 pm becomes 15:15:00.
					if (mRegDate.contains("pm")){
						cal.setTimeInMillis(date.getTime()+ (mRegDate.contains("pm")?1000*60*60*12L:0L));
					}
					
					mSegment.setRegDate(cal.getTime());
					// FM must be a plain integer string, and a NumberFormatException is not among
					// the exceptions caught here.
					mSegment.setSamplingFrequency(Integer.parseInt(FM));
					
					// The segment gets the id returned by SegmentObject.save; if save throws
					// IOException, id stays 0.
					id = mSegment.save(context);
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		return id;
	}

	/**
	 * Method that creates in the DB, a row of the ecgs table
	 *
	 * @param pDate
	 * 		The date of the ecg
	 * @param pUserId
	 * 		Id of the user taking this ecg
	 * @param mFile
	 * 		File with the conclusions of the ecg, may be null
	 * @param context
	 * 		Context used to access the DB
	 * 
	 * @return id of the ecg
	 */
	private static long CreateEcg(String pDate, long pUserId, File mFile, Context context){
        long EcgId = 0;
        ContentValues values= new ContentValues();
        // The ecg date is parsed as a day only, so the stored time is midnight in the default time
        // zone.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
		try {
			date = df.parse(pDate);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		String mConclusions = "";
		if(mFile!=null && mFile.exists()){
			try {
				// The conclusions file is decoded as UTF-8 and appended to the string in chunks of
				// up to 1024 characters.
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mFile),"UTF-8"));
				char[] buffer = new char[1024];
				int count;
				while((count=br.read(buffer))!=-1){
					 mConclusions += new String(buffer, 0, count);
				 }
				 br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
 		// The date is stored as its millisecond value written as text.
 		values.put("ecg_date", String.valueOf(date.getTime()));
 		values.put("user_id", pUserId);
 		values.put("exported", "0");
 		values.put("conclusions", mConclusions);
        
        Uri uri = context.getContentResolver().insert(DataProvider.EcgsColumns.CONTENT_URI, values);
        // The new row's id is taken from the last path segment of the URI returned by insert.
        EcgId = ContentUris.parseId(uri);
        return EcgId;
	}

	/**
	 * Method that creates in the DB, or if already exists, returns the id of
	 * that user
	 * 
	 * @param documentType
	 * 		Description of the document type
	 * @param documentNumber
	 * 		Document number of the user
	 * @param birthDate
	 * 		Birth date in dd/MM/yyyy format
	 * @param firstName
	 * 		First name of the user
	 * @param lastName
	 * 		Last name of the user
	 * @param sex
	 * 		Sex of the user
	 * @param mUserInfo
	 * 		Receives the stored values and the file's when the stored user differs
	 * 
	 * @return id of the user
	 */
	private long CreateUser(String documentType, String documentNumber,
			String birthDate, String firstName, String lastName, String sex,Context context,ArrayList<String> mUserInfo) {
		Long returnValue;

		// Users are matched by document number together with the numeric id of the document type
		// description.
		int mIdDocumentType = Miscellaneous.getDocumentTypeId(documentType,
				context);

		String selection = "document_number=? AND document_type=?";
		String[] selectionArgs = { documentNumber, String.valueOf(mIdDocumentType) };

		String[] PROJECTION = { "_id",
				"document_number", "sex",
				"first_name", "last_name",
				"birth_date" };
		Cursor cursor = context.getContentResolver().query(DataProvider.UsersColumns.CONTENT_URI, PROJECTION, selection,
						selectionArgs, null);

		// Only the first matching row is used.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			Date date = null;
			try {
				date = df.parse(birthDate);
			} catch (ParseException e) {
				e.printStackTrace();
				// a birth date that does not parse is taken as the one a file without it gets
				date = df.parse("01/01/1970", new ParsePosition(0));
			}

			// compared by day: users saved in the app keep the time of day in birth_date
			if (!df.format(date).equals(
					df.format(cursor.getLong(cursor.getColumnIndex("birth_date"))))
					|| !firstName.equals(cursor.getString(cursor
							.getColumnIndex("first_name")))
					|| !lastName.equals(cursor.getString(cursor
							.getColumnIndex("last_name")))
					|| !sex.equals(cursor.getString(cursor
							.getColumnIndex("sex")))) {

				// Indexes 0 to 3 hold the stored values, with birth_date as its raw millisecond
				// text; 4 to 7 hold the file's values, with the birth date still as dd/MM/yyyy
				// text; 8 holds the row id. Import returns this list so that the caller can
				// resolve the difference.
				mUserInfo.add(cursor.getString(cursor
						.getColumnIndex("first_name")));// 0
				mUserInfo.add(cursor.getString(cursor
						.getColumnIndex("last_name")));// 1
				mUserInfo.add(cursor.getString(cursor
						.getColumnIndex("sex")));// 2
				mUserInfo.add(cursor.getString(cursor
						.getColumnIndex("birth_date")));// 3
				mUserInfo.add(firstName);// 4
				mUserInfo.add(lastName);// 5
				mUserInfo.add(sex);// 6
				mUserInfo.add(birthDate);// 7
				mUserInfo.add(cursor.getString(cursor
						.getColumnIndex("_id")));// 8
			}
			// The existing id is returned even when the details differ, so the new ecg is attached
			// to the stored patient.
			returnValue = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.close();
		} else {
			ContentValues values = new ContentValues();
			values.put("document_type", mIdDocumentType);
			values.put("document_number", documentNumber);
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			Date date = null;
			try {
				date = df.parse(birthDate);
			} catch (ParseException e) {
				e.printStackTrace();
				// a birth date that does not parse is taken as the one a file without it gets
				date = df.parse("01/01/1970", new ParsePosition(0));
			}
			// Like in CreateEcg, the birth date is stored as millisecond text for midnight of that
			// day.
			values.put("birth_date", String.valueOf(date.getTime()));
			// Names are stored after Miscellaneous.replaceInvalidChars with '_', while the lookup
			// above compares the unreplaced names.
			values.put("first_name",Miscellaneous.replaceInvalidChars(firstName,'_'));
			values.put("last_name",Miscellaneous.replaceInvalidChars(lastName, '_'));
			values.put("sex", sex);
			
			Uri uri = context.getContentResolver().insert(DataProvider.UsersColumns.CONTENT_URI, values);
            cursor.close();
			returnValue = ContentUris.parseId(uri);
		}

		return returnValue;
	}
}
