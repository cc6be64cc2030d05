/*
 * Command-line client that signs and verifies files, manages key storages and their certificates,
 * and talks to a certificate server through KiscService. main turns the arguments into a flag map
 * with argsToMap, picks one operation by the bare word, checks that the flags it needs are
 * present, and calls the matching static method; a missing flag prints a usage line instead. The
 * operation methods pass their work to SignHelper, CertificateHelper and KiscService and report
 * progress on the console. Interactive steps read standard input through the getUserInput
 * overloads, with an InputFilter that decides, for each line, whether to accept it, convert it or
 * fall back to a default.
 */
package kz.peldarix.crypto.lib;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import kz.gamma.tumarcsp.params.StoreObjectParam;
import kz.gamma.util.encoders.Base64;
import kz.peldarix.crypto.KiscService;
import kz.peldarix.crypto.lib.exception.CallServerException;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.crypto.lib.exception.KeyStoreCreationException;
import kz.peldarix.crypto.lib.exception.SignException;
import kz.peldarix.crypto.lib.exception.VerifyException;
import kz.peldarix.crypto.xml.xsd.DocGetCertListIn;
import kz.peldarix.crypto.xml.xsd.DocGetCertListOut;
import kz.peldarix.crypto.xml.xsd.Person;
import kz.peldarix.crypto.xml.xsd.Tariff;
import kz.peldarix.crypto.xml.xsd.X509;

import sun.misc.BASE64Decoder;

/**
 * Holds only static members, so nothing carries over between calls except the static fields set up
 * when the class loads.
 */
public class CryptoClient {

    /**
     * Operation names: main compares the first bare argument against these, so a new operation
     * needs a constant here, an entry in OPS and a branch in main.
     */
    public static final String SIGN = "sign";
    public static final String VERIFY = "verify";
    public static final String TARIFF_LIST = "tariffs";
    public static final String CHECK_SERVER = "check-server";
    public static final String CREATE_PROFILE = "create-profile";
    public static final String CREATE_USER = "create-user";
    public static final String GENERATE_TWO_WEEK_KEY = "gen-14-key";
    public static final String GENERATE_ONE_YEAR_KEY = "gen-year-key";
    public static final String REQUEST_CERTIFICATE = "request-cert";
    public static final String LIST_CERTS = "list-certs";
    public static final String LIST_CERTS_FROM_KISC = "list-certs-kisc";
    public static final String EXPORT_CERT = "export-cert";
    public static final String GET_USER_DN = "user-dn";
    public static final String GET_USER_INFO = "user-info";

    /**
     * Order here is the order main prints when no operation is given; main's dispatch does not
     * read this array.
     */
    public static final String[] OPS = {SIGN, VERIFY, TARIFF_LIST, CHECK_SERVER, 
        CREATE_PROFILE, CREATE_USER, GENERATE_TWO_WEEK_KEY, GENERATE_ONE_YEAR_KEY,
        REQUEST_CERTIFICATE, LIST_CERTS, LIST_CERTS_FROM_KISC, EXPORT_CERT, GET_USER_DN, GET_USER_INFO};

    /**
     * Flag names are written after a dash on the command line, so "-str name" stores "name" under
     * "str" in the map argsToMap builds.
     */
    public static final String PARAM_STORAGE = "str";
    public static final String PARAM_STORAGE_PATH = "pth";
    public static final String PARAM_PASS = "pss";
    public static final String PARAM_SOURCE = "src";
    public static final String PARAM_SIGNED = "sgn";
    public static final String PARAM_ORIGINAL = "org";
    public static final String PARAM_CERT = "crt";
    public static final String PARAM_OUT = "out";
    public static final String PARAM_KEY_FILE = "key";
    public static final String PARAM_PERSON_ID = "id";
    public static final String PARAM_PERSON_DN = "dn";
    public static final String PARAM_TRAIFF_ID = "tid";
    public static final String PARAM_DETAIL_ID = "did";
    public static final String PARAM_ALIAS = "als";

    /**
     * Filled in the static block; showExpectedMessage looks up each flag here for its placeholder,
     * and a flag with no entry would print "$null".
     */
    public static final Map<String, String> PARAM_DESCR = new HashMap<String, String>();

    /**
     * The header ends and the footer starts with a newline, so exportCertificate writes the Base64
     * body on its own lines and readCertFromFile can cut fixed lengths off both ends.
     */
    public static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n";
    public static final String END_CERTIFICATE = "\n-----END CERTIFICATE-----\n";

    /**
     * One shared "yyyy-MM-dd" format used both to print certificate dates and, in DateFilter, to
     * parse dates typed by the user.
     */
    public static final DateFormat formatter;
    /**
     * 86,400,000 milliseconds; dividing the span between notBefore and notAfter by it gives whole
     * days, with any fraction dropped.
     */
    public static final int MILIS_IN_DAY = 1000 * 60 * 60 * 24;

    static {
        // Maps each flag to the placeholder shown in usage lines, e.g. "str" gives "-str
        // $STORAGE".
        PARAM_DESCR.put(PARAM_STORAGE, "STORAGE");
        PARAM_DESCR.put(PARAM_STORAGE_PATH, "PATH");
        PARAM_DESCR.put(PARAM_PASS, "PASSWORD");
        PARAM_DESCR.put(PARAM_SOURCE, "SOURCE_FILE");
        PARAM_DESCR.put(PARAM_SIGNED, "SIGNED_FILE");
        PARAM_DESCR.put(PARAM_ORIGINAL, "ORIGINAL_FILE");
        PARAM_DESCR.put(PARAM_CERT, "CERTIFICATE_FILE");
        PARAM_DESCR.put(PARAM_OUT, "OUTPUT_FILE");
        PARAM_DESCR.put(PARAM_KEY_FILE, "FILE_WITH_OPEN_KEY");
        PARAM_DESCR.put(PARAM_PERSON_ID, "PERSON_ID");
        PARAM_DESCR.put(PARAM_PERSON_DN, "PERSON_DN");
        PARAM_DESCR.put(PARAM_TRAIFF_ID, "TARIFF_ID");
        PARAM_DESCR.put(PARAM_DETAIL_ID, "DETAIL_ID");
        PARAM_DESCR.put(PARAM_ALIAS, "CERT_ALIAS");

        formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Provider setup runs once when the class loads, before main; a failure is only
            // printed, so the class still loads and later server calls may fail on their own.
            KiscService.initKeyStoreProvider("key/gost.p12", "123");
        } catch (KeyStoreCreationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the bitness and build that CertificateHelper reports; main calls this only when no
     * operation was given.
     */
    public static void checkSystem() {
        int bit = CertificateHelper.getTumarCSPBit();
        String build = CertificateHelper.getTumarCSPBuild();
        System.out.println("Версия TumarCsp: " + bit);
        System.out.println("Сборка TumarCsp: " + build);
    }


    /**
     * List certificates in given storage
     * @param profile storage where to search for certificates
     * @param password to open storage
     * @throws CryptoException
     * @throws IOException
     */
    public static void listCertificates(String profile, String password) throws CryptoException, IOException {
        System.out.println("Seacrching for certificates in your storage (" + profile + ")...");
        try {
            KeyStore store = KeyStore.getInstance("GKS", "GAMMA");
            String prof = "profile://" + profile;
            store.load(new ByteArrayInputStream(prof.getBytes()), password.toCharArray());
            Enumeration en = store.aliases();
            while (en.hasMoreElements()) {
                // Aliases from this store are cast to StoreObjectParam, and both the certificate
                // and the printed alias come from that object.
                StoreObjectParam obj = (StoreObjectParam) en.nextElement();
                X509Certificate cert = obj.getX509certificate();
                String alias = obj.getSn();
                System.out.println("StoreObject:\n" +
                        "\talias:  " + alias + "\n" +
                        "\tserial: " + CertificateHelper.getStandardSerial(cert));
                System.out.println();
            }
        } catch (Exception e) {
            // Any failure while opening or reading the store is printed here and the method
            // returns normally, so the caller sees no exception from this block.
            e.printStackTrace();
        }
    }


    /**
     * Asks the server for a person's certificate list, decodes each certificate and prints its
     * serial numbers, validity span, whether it is valid now, and whether it counts as permanent.
     */
    public static void listCertificatestFromKISC(String personId) 
        throws VerifyException, CallServerException, KeyStoreCreationException, SignException {
             System.out.println("Retreiving list of person (" + personId + ") certificates from KISC server...");
             DocGetCertListIn certIn = new DocGetCertListIn();
             // The id must be a decimal number; otherwise the BigInteger constructor throws
             // NumberFormatException before any server call.
             certIn.setPesonId(new BigInteger(personId));
             DocGetCertListOut certOut = (DocGetCertListOut) KiscService.callServer("getCertList", certIn);
             System.out.println("Got result:");
             for (X509 cert : certOut.getCertList()) {
                 System.out.println("sn: " + new String(cert.getSerialNumber()));
                 try {
                     // The body is Base64 text and is decoded to DER bytes before the certificate
                     // is built.
                     X509Certificate certData = CertificateHelper.createCertificate(new BASE64Decoder().decodeBuffer(new String(cert.getBody())));
                     System.out.println("sn2: " + CertificateHelper.getStandardSerial(certData));
                     // Whole days between notBefore and notAfter; a one-year certificate gives
                     // about 365 and a two-week one gives 14.
                     int days = (int) ((certData.getNotAfter().getTime() - certData.getNotBefore().getTime()) / MILIS_IN_DAY);
                     boolean valid = true;
                     try {
                         // Checks against the current time; an expired or not-yet-valid
                         // certificate lands in the catch and shows "Valid: no".
                         certData.checkValidity();
                     } catch (Exception e) {
                         valid = false;
                     }
                     // A span under 250 days marks the certificate as temporary: 14 days prints
                     // "Permanent: no", 365 days prints "Permanent: yes".
                     boolean temp = days < 250;
                     System.out.println("Good thru: " + formatter.format(certData.getNotBefore()) + " - " + formatter.format(certData.getNotAfter()));
                     System.out.println("Valid: " + (valid ? "yes" : "no"));
                     System.out.println("Permanent: " + (!temp ? "yes" : "no"));
                     System.out.println();
                 } catch (CryptoException e) {
                     // A decode or parse failure on one certificate is printed, and the loop goes
                     // on with the next one.
                     e.printStackTrace();
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
        }
    }



    /**
     * Opens the named storage with the password through SignHelper, reads the whole source file
     * into memory, signs it, and writes the signed bytes to outFile, replacing anything already
     * there.
     */
    public static void sign(String storage, String password, String srcFile, String outFile) throws IOException, CryptoException {
        System.out.println("Creating sign storage from " + storage + "...");

        SignHelper signHelper = new SignHelper(storage, password);

        System.out.println("Created.");
        System.out.println("Signing file '" + srcFile + "'...");
        byte[] data = readBytesFromFile(srcFile);

        byte[] signed = signHelper.sign(data);
        System.out.println("Writing result to '" + outFile + "'...");
        writeBytesToFile(outFile, signed);
    }


    /**
     * Reads the signed file, the original file and a PEM certificate file, then asks SignHelper to
     * check the signature against that certificate. A failed check prints to standard error and
     * returns normally, so the exit status does not show the result.
     */
    public static void verify(String signedFile, String origFile, String certFile) throws IOException, CryptoException {
        System.out.println("Verifying '" + signedFile + "'...");

        byte[] signed = readBytesFromFile(signedFile);
        byte[] orig = readBytesFromFile(origFile);
        // The certificate file must use exactly the header and footer this class writes, since
        // readCertFromFile cuts them off by length.
        X509Certificate cert = readCertFromFile(certFile);

        boolean verified = SignHelper.verify(signed, orig, cert);
        if (verified)
            System.out.println("Verified.");
        else
            System.err.println("Not verified!");
    }


    /**
     * Creates a new storage with CertificateHelper and prints the message it returns.
     */
    public static void createProfile(String storage, String password, String pathToStrore) throws CryptoException, IOException {
        System.out.println("Creating storage '" + storage + "' in '" + pathToStrore + "'...");
        String resMes = CertificateHelper.createProfile(storage, password, pathToStrore);
        System.out.println("Created with message: " + resMes);
    }


    /**
     * Reports whether KiscService.checkServer answered true; the method throws nothing, so a down
     * server only prints a message.
     */
    public static void checkServer() {
        System.out.println("Checking server status...");
        boolean status = KiscService.checkServer();
        if (status)
            System.out.println("Server is ok.");
        else
            System.out.println("Server is down!");
    }


    public static void retrieveTarifList() throws CryptoException {
        System.out.println("Retrieving list of available tarrifs...");
        // Sets up the key store provider again, the same way the static block does, before the
        // server call.
        KiscService.initKeyStoreProvider("key/gost.p12", "123");
        List<Tariff> traiffs = KiscService.getTariffList();
        // A null list prints nothing after the first line.
        if (traiffs != null)
            for (Tariff tariff : traiffs) {
                System.out.println(tariff.getName() + "\t" + tariff.getPrice());
            }
    }


    /**
     * Registers the person on the server under the given login and password and prints the new id;
     * a null result prints nothing more.
     */
    public static void createUser(Person person, String login, String pass) throws CryptoException {
        System.out.println("Creating person " + person.getFirstName() + " " + person.getLastName() + " with login: " + login + "...");
        KiscService.UserInfo info = KiscService.createPerson(login, pass, person);

        if (info != null) {
            BigInteger personId = info.getID();
            System.out.println("Created user with id: " + personId);
        }
    }


    /**
     * Asks for every Person field on the console, one prompt after another. An empty line takes
     * the default shown in brackets, and the filled Person goes to the three-argument createUser.
     */
    public static void createUser() throws IOException, CryptoException {
        // This one reader serves every prompt below, so lines typed ahead are consumed in order.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        Person person = new Person();

        String login = getUserInput("Введите ваш логин", reader, "CE0000" + new Random().nextInt(10));
        String pass = getUserInput("Введите ваш пароль", reader, "1q2w3e4r5t6y");

        person.setFirstName(getUserInput("Имя", reader, "Патрис"));
        person.setLastName(getUserInput("Фамилия", reader, "Лумумба"));
        person.setMiddleName(getUserInput("Отчество", reader, "Эмери"));
        // Each date prompt gets its own DateFilter, because the filter keeps parse state between
        // accept and processInput.
        person.setBirthDate(getUserInput("Дата рождения в формате год-месяц-день (черточка обязательна))", reader, new DateFilter(), "1960-10-15"));
        person.setIdNumber(getUserInput("Номер паспорта", reader, "789456123"));
        person.setIdIssuer(getUserInput("Кем выдан паспорт", reader, "МВД Конго"));
        person.setIdIssueDate(getUserInput("Когда выдан в формате год-месяц-день", reader, new DateFilter(), "2009-03-27"));
        person.setNumberType(getUserInput("Тип налогового номера (IIN, RNN)", reader, "IIN"));
        person.setNumber(getUserInput("Номер ИНН/РНН", reader, "454545454545"));
        person.setSt(getUserInput("Область", reader, "Алматинская область"));
        person.setL(getUserInput("Город", reader, "Алматы"));
        person.setPhone(getUserInput("Телефон",reader, "5550000"));
        person.setMobile(getUserInput("Сотовый", reader, "7-700-000-00-00"));
        person.setEmail(getUserInput("Электронная почта", reader, "test@mail.example"));
        person.setAddress(getUserInput("Адрес", reader, "Примерная 1 кв. 1"));

        createUser(person, login, pass);
    }


    /**
     * Uses personDN when it is given; otherwise fetches the DN from the server by personId, so at
     * least one of the two must be non-null. The public key from SignHelper is printed and, if
     * outfile is set, written there.
     */
    public static void generateTwoWeekKeyPair(String personId, String personDN,
                                              String storage, String pass, String outfile)
            throws CryptoException, IOException {
        if (personDN == null) {
            System.out.println("Retrieving person dn by person id...");
            personDN = KiscService.getDn(new BigInteger(personId));
            System.out.println("Got personDn: " + personDN);
        }

        // The password is handed over as a char array made from the String.
        byte[] openKey = SignHelper.generateGostTwoWeekKeyPair(personDN, storage, pass.toCharArray());
        System.out.println("Generated key: " + new String(openKey));
        if (outfile != null) {
            System.out.println("Saving in file '" + outfile + "'...");
            writeBytesToFile(outfile, openKey);
        }
    }


    /**
     * Same lookup and key generation as generateTwoWeekKeyPair but for a one-year key; here the
     * key is written to outfile with no null check, so outfile must be set.
     */
    public static void generate365KeyPair(String personId, String personDN,
                                          String storage, String pass, String outfile)
            throws CryptoException, IOException {
        if (personDN == null) {
            System.out.println("Retrieving person dn by person id...");
            personDN = KiscService.getDn(new BigInteger(personId));
            System.out.println("Got personDn: " + personDN);
        }

        byte[] openKey = SignHelper.generateGOSTOneYearKeyPair(personDN, storage, pass.toCharArray());
        System.out.println("Generated key: " + new String(openKey));
        System.out.println("Saving in file '" + outfile + "'...");
        writeBytesToFile(outfile, openKey);
    }


    /**
     * Asks the server for a certificate for the person's public key and saves the returned
     * certificate into the storage. The person's DN is always fetched from the server by id. The
     * public key comes from openKeyFile, or, when that is null, from a new two-week key pair if
     * the user answers yes.
     */
    public static void requestCertificate(String personIdStr, String openKeyFile, String tariffIdStr,
                                          String detailIdStr, String storage, String pass)
            throws CryptoException, IOException {
        char[] passChars = pass.toCharArray();
        BigInteger personId = new BigInteger(personIdStr);

        System.out.println("Retrieving person dn by person id...");
        String personDN = KiscService.getDn(personId);
        System.out.println("Got personDn: " + personDN);

        byte[] openKey;

        if (openKeyFile != null) {
        System.out.println("Get open key from '" + openKeyFile + "'");
            openKey = readBytesFromFile(openKeyFile);
        } else {
            // An unreadable or rejected answer falls back to the default "No", which ends the
            // method without any request.
            boolean isGen = getUserInput("Open key file does not set, generate it (yes/no)?",
                    new InputFilter<Boolean>() {
                        @Override
                        public boolean accept(String input) {
                            return input != null && ("yes".equalsIgnoreCase(input.trim()) || "no".equalsIgnoreCase(input.trim()));
                        }

                        @Override
                        public Boolean processInput(String input) {
                            return "yes".equalsIgnoreCase(input);
                        }

                        @Override
                        public String getMessage() {
                            return "Please provide 'yes' or 'no'!";
                        }
                    }, "No");
            if (isGen) {
                System.out.println("Generating open key...");
                openKey = SignHelper.generateGostTwoWeekKeyPair(personDN, storage, passChars);
                System.out.println("Generated.");
            } else {
                return;
            }
        }

        // Both ids must be decimal integers; Integer.parseInt throws NumberFormatException after
        // the DN lookup and key step have already run.
        int tariffId = Integer.parseInt(tariffIdStr);
        int detailId = Integer.parseInt(detailIdStr);
        System.out.println("Requesting certificate for user: " + personDN + "...");
        byte[] cert = KiscService.requestCertificate(personId, personDN, tariffId, detailId, openKey);
        System.out.println("Got certificate " + new String(cert) + ".");
        System.out.println("Saving it in store...");
        // The certificate goes back into the same storage, with a null alias argument passed to
        // CertificateHelper.
        CertificateHelper.saveCertificate(cert, storage, passChars, null);
        System.out.println("Saved.");
    }



    /**
     * Fetches and prints the DN the server holds for a numeric person id.
     */
    public static void getUserDnById(String personId) throws CryptoException {
        System.out.println("Retreiving user '" + personId + "' DN...");
        String personDn = KiscService.getDn(new BigInteger(personId));
        System.out.println("Got dn:\n" + personDn);
    }

    /**
     * Prints the person's name and birth date from the server, then one line per certificate with
     * its signature algorithm, serial, length in days and current status.
     */
    public static void showUserInfo(String personId) throws CryptoException, IOException {
        System.out.println("Retreiving user '" + personId + "' info...");

        Person person = KiscService.searchPerson(new BigInteger(personId));

        System.out.println("Name:\t" + person.getFirstName() + " " + person.getMiddleName() + " " + person.getLastName());
        System.out.println("Birth date:\t" + person.getBirthDate());
        
        System.out.println("Retreiving certificates...");
        System.out.println("---------------------------------------");

        List<X509Certificate> certs = KiscService.getCertificateList(new BigInteger(personId));
        if (certs != null) {
            for (X509Certificate cert : certs) {
                // Same whole-day span as in listCertificatestFromKISC, printed as e.g. "365-day".
                int days = (int) ((cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / MILIS_IN_DAY);
                String algName = cert.getSigAlgName();
                String validStatus = "";
                try {
                    // Only the two CertificateException subtypes thrown by checkValidity are
                    // caught; a valid certificate also shows its end date.
                    cert.checkValidity();
                    validStatus = " <valid> good thru: " + formatter.format(cert.getNotAfter());
                } catch (CertificateExpiredException ignored) {
                    validStatus = " <expired>";
                } catch (CertificateNotYetValidException e1) {
                    validStatus = " <not yet valid>";
                }
                String serial = CertificateHelper.getStandardSerial(cert);

                System.out.println(algName + "\t" + serial + "\t" + days + "-day\t" + validStatus);

            }
        }

        System.out.println("---------------------------------------");
    }


    /**
     * Prompt that takes any non-empty line, trimmed; an empty line or end of input falls back to
     * defaultValue through the general overload.
     */
    private static String getUserInput(String promtMessage, BufferedReader reader, String defaultValue)
            throws IOException {
        return getUserInput(promtMessage, reader, new InputFilter<String>() {
            @Override
            public boolean accept(String input) {
                return input != null && !"".equals(input);
            }

            @Override
            public String processInput(String input) {
                return input.trim();
            }

            @Override
            public String getMessage() {
                return "Please provide not empty data!";
            }
        }, defaultValue);
    }


    /**
     * Overload for callers with no reader at hand: it wraps System.in in a new reader for this one
     * prompt.
     */
    private static <T> T getUserInput(String promtMessage, InputFilter<T> filter, String defaultValue)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        return getUserInput(promtMessage, reader, filter, defaultValue);
    }



    /**
     * Repeats the prompt only while input is rejected and there is no default. A rejected line
     * with a default returns the processed default, not the typed line. Input that ends where
     * there is no default throws EOFException.
     */
    private static <T> T getUserInput(String promtMessage, BufferedReader reader,
                                      InputFilter<T> filter, String defaultValue) throws IOException {
        String line;

        while (true) {
            // The prompt is rebuilt on every pass, e.g. "Login (abc): " when "abc" is the default.
            String mes = promtMessage;
            if (defaultValue != null)
                mes += " (" + defaultValue + ")";
            mes += ": ";
            
            // On Windows the prompt's bytes in the platform charset are decoded as windows-1251
            // before printing.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.indexOf("win") >= 0)
                System.out.println(new String(mes.getBytes(), "windows-1251"));
            else
                System.out.println(mes);

            line = reader.readLine();
            // End of input with a default does not throw; the null line reaches accept, and
            // filters that reject null then return the default.
            if (line == null && defaultValue == null)
                throw new EOFException("No input for: " + promtMessage);
            if (filter.accept(line)) {
                return filter.processInput(line);
            } else if (defaultValue != null) {
                System.out.println("Setting default: " + defaultValue + "\n");
                return filter.processInput(defaultValue);
            } else {
                // Only this branch loops: with no default, the reason is printed and the prompt is
                // shown again.
                System.out.println(filter.getMessage());
            }
        }

    }

    /**
     * Contract for one prompt: accept decides whether a raw line, possibly null, is usable;
     * processInput turns the accepted line or the default string into the result; getMessage is
     * shown when a line is rejected and there is no default.
     */
    private static interface InputFilter<T> {
        boolean accept(String input);

        T processInput(String input);

        String getMessage();
    }

    /**
     * accept keeps the parsed Date, and processInput returns it. When the input was empty or
     * not a date, processInput parses the default string it receives instead.
     */
    private static class DateFilter implements InputFilter<XMLGregorianCalendar> {

        /**
         * Holds the Date from the last successful parse; processInput returns it when accept
         * succeeded.
         */
        private Date parsed = null;
        /**
         * Set by accept whenever it rejects, so processInput knows to parse the string it receives
         * (the default) rather than reuse parsed.
         */
        private boolean emptyInput = false;

        @Override
        public boolean accept(String input) {
            if (input == null || "".equals(input.trim())) {
                emptyInput = true;
                return false;
            }
            try {
                // "yyyy-MM-dd" here is the shared formatter; for example "2009-03-27" parses,
                // while "27.03.2009" throws ParseException and the line is rejected.
                parsed = formatter.parse(input);
                return true;
            } catch (ParseException e) {
                // processInput will get the default string here too.
                emptyInput = true;
                return false;
            }
        }

        @Override
        public XMLGregorianCalendar processInput(String input) {
            if (emptyInput) {
                try {
                    // If the default string itself fails to parse, the trace is printed and parsed
                    // stays as it was, null for a fresh filter, so the result is null.
                    parsed = formatter.parse(input);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (parsed != null)
                return getCalendar(parsed);
            else
                return null;
        }

        @Override
        public String getMessage() {
            return "Please insert your birt date in foramt 'year-month-day'!";
        }
    }

    /**
     * Converts a Date to the XMLGregorianCalendar the Person setters take, through a
     * GregorianCalendar in the JVM's default time zone; returns null if no DatatypeFactory can be
     * created.
     */
    private static XMLGregorianCalendar getCalendar(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
        } catch (DatatypeConfigurationException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Lists the certificates in a storage with 1-based numbers, lets the user pick one when there
     * are several, and writes it as Base64 between BEGIN_CERTIFICATE and END_CERTIFICATE to
     * outfile. With exactly one certificate no question is asked.
     */
    public static void exportCertificate(String profile, String pass, String outfile)
        throws CryptoException, IOException, CertificateEncodingException {
            List<StoreObjectParam> certs = CertificateHelper.getStoreObjects(profile, pass.toCharArray());
            if (certs != null && certs.size() > 0) {
                // Entries without a certificate are not numbered, so they are not in the list picked from.
                for (Iterator<StoreObjectParam> it = certs.iterator(); it.hasNext();) {
                    if (it.next().getX509certificate() == null)
                        it.remove();
                }
                System.out.println("User certs in store:");
                System.out.println("--------------------------------");
                int i = 1;
                for (StoreObjectParam obj : certs) {
                    X509Certificate cert = obj.getX509certificate();
                    if (cert != null) {
                        int days = (int) ((cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / MILIS_IN_DAY);
                        String algName = cert.getSigAlgName();
                        String validStatus = "";
                        try {
                            cert.checkValidity();
                            validStatus = " <valid> good thru: " + formatter.format(cert.getNotAfter());
                        } catch (CertificateExpiredException ignored) {
                            validStatus = " <expired>";
                        } catch (CertificateNotYetValidException e1) {
                            validStatus = " <not yet valid>";
                        }
                        String serial = CertificateHelper.getStandardSerial(cert);

                        System.out.println("[" + (i++) + "] " + algName + "\t" + serial + "\t" + days + "-day\t" + validStatus);
                    }
                }
                System.out.println("--------------------------------");

                // Counted after the removal above, so it is the number of certificates shown, and
                // the list can now be empty, which reaches the "No certificates to export!"
                // branch.
                final int certsNum = certs.size();
                int num;
                if (certsNum > 1) {
                    // No default is passed, so an out-of-range or non-numeric answer repeats the
                    // prompt, and end of input throws EOFException.
                    num = getUserInput("Please select one (by number)", new InputFilter<Integer>() {

                        // Carries the 0-based choice from accept to processInput on the same
                        // filter object; e.g. typing "2" with three certificates stores 1.
                        private int index = 1;

                        @Override
                        public boolean accept(String input) {
                            try {
                                // shown numbers start at 1, list indexes at 0
                                index = Integer.parseInt(input) - 1;
                            } catch (NumberFormatException e) {
                                // A null line also lands here, because Integer.parseInt(null)
                                // throws NumberFormatException.
                                return false;
                            }
                            return ! (input == null || index < 0 || index >= certsNum);
                        }

                        @Override
                        public Integer processInput(String input) {
                            return index;
                        }

                        @Override
                        public String getMessage() {
                            return "Please provide digits from 1 to " + certsNum + "!";
                        }
                    }, null);
                } else if (certsNum == 1) {
                    num = 0;
                } else {
                    System.out.println("No certificates to export!");
                    return;
                }

                // num is a 0-based index into the filtered list, so it points at the certificate
                // printed as number num + 1.
                StoreObjectParam obj = certs.get(num);
                X509Certificate cert = obj.getX509certificate();
                if (cert != null) {
                    System.out.println("Certificate is found, saving in " + outfile + "...");
                    // DER bytes from getEncoded are Base64-encoded and wrapped in the header and
                    // footer, the layout readCertFromFile expects.
                    String certData = new String(Base64.encode(cert.getEncoded()));
                    certData = BEGIN_CERTIFICATE + certData + END_CERTIFICATE;
                    writeBytesToFile(outfile, certData.getBytes());
                } else {
                    System.out.println("Certificate with index " + num + " wasn't found in this storage.");
                }

            } else {
                System.out.println("There is no certificates installed in the store");
            }
        }

    /**
     * Reads a certificate written as BEGIN_CERTIFICATE, Base64 body, END_CERTIFICATE, with nothing
     * before or after.
     */
    private static X509Certificate readCertFromFile(String filename)
            throws IOException, CryptoException {
        byte[] certBytes = readBytesFromFile(filename);
        String certData = new String(certBytes);
        // Drops the first 28 characters (header plus newline) and the last 27 (newline, footer,
        // newline), leaving only the Base64 text.
        certData = certData.substring(BEGIN_CERTIFICATE.length(),
                certData.length() - END_CERTIFICATE.length());

        return CertificateHelper.createCertificate(Base64.decode(certData));
    }

    /**
     * Reads the file into one array sized by available(), and closes the stream in finally whether
     * or not reading succeeds.
     */
    private static byte[] readBytesFromFile(String fname) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(fname);

            byte[] buff = new byte[in.available()];
            in.read(buff);
            return buff;
        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Creates or overwrites fname with data; the stream is closed in finally even if the write
     * fails.
     */
    private static void writeBytesToFile(String fname, byte[] data) throws IOException {
        OutputStream out = null;

        try {
            out = new FileOutputStream(fname);
            out.write(data);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Turns arguments into a map: "-x v" stores v under "x", a dash argument followed by another
     * dash argument or nothing stores null, and a bare word is stored under "default". For example
     * {"sign", "-str", "s", "-pss", "p"} gives default=sign, str=s, pss=p. A repeated key or a
     * second bare word keeps the last value, and a null array returns null.
     */
    public static Map<String, String> argsToMap(String... args) {
        if (args == null) {
            return null;
        }

        Map<String, String> res = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            String val = null;

            String key;
            if (arg.startsWith("-")) {
                key = arg.substring(1);
                // Only a following argument that does not start with a dash is taken as the value;
                // the index skips past it so it is not read again as a key.
                if (i < args.length - 1 && !args[i + 1].startsWith("-")) {
                    i ++;
                    val = args[i];
                }
            } else {
                key = "default";
                val = arg;
            }

            if (key != null) {
                res.put(key, val);
            }
        }
        return res;
    }


    /**
     * Prints a usage line built from the operation and its required flags, e.g. "Usage: sh
     * crypto.sh sign -str $STORAGE -pss $PASSWORD "; the header goes to standard error and the
     * usage line to standard out.
     */
    private static void showExpectedMessage(String op, String... expected) {
        System.err.println("Too few parameters!");
        StringBuilder buf = new StringBuilder();
        buf.append("Usage: sh crypto.sh ");
        buf.append(op).append(" ");
        for (String exp : expected) {
            buf.append("-").append(exp);
            buf.append(" $").append(PARAM_DESCR.get(exp)).append(" ");
        }
        System.out.println(buf);
    }

    /**
     * Looks up the operation under "default" and runs the branch with the same name. Each branch
     * reads its flags and calls the operation only when all of them are present; otherwise it
     * prints the usage line. With no operation the TumarCsp details and the list of operations are
     * printed, and an unknown word goes to standard error.
     */
    public static void main(String[] args) throws CryptoException, IOException {
        Map<String, String> params = argsToMap(args);

        String operation = params.get("default");

        if (operation == null) {
            checkSystem();
            StringBuilder buf = new StringBuilder();
            buf.append("Please specify operation from one of the following: ").append("\n");
            for (int i = 0; i < OPS.length; i++) {
                buf.append("'").append(OPS[i]).append("'");
                if (i < OPS.length - 1)
                    buf.append(", ");
            }
            System.out.println(buf);
        } else if (LIST_CERTS_FROM_KISC.equals(operation)) {
            String personId = params.get(PARAM_PERSON_ID);
            if (personId == null) {
                showExpectedMessage(operation, PARAM_PERSON_ID);
            } else {
                listCertificatestFromKISC(personId);
            }
        } else if (LIST_CERTS.equals(operation)) {
            String storage = params.get(PARAM_STORAGE);
            String pass = params.get(PARAM_PASS);

            if (storage == null || pass == null) {
                showExpectedMessage(operation, PARAM_STORAGE, PARAM_PASS);
            } else {
                listCertificates(storage, pass);
            }
        } else if (SIGN.equals(operation)) {
            String storage = params.get(PARAM_STORAGE);
            String pass = params.get(PARAM_PASS);
            String srcFile = params.get(PARAM_SOURCE);
            String outFile = params.get(PARAM_OUT);

            if (storage == null || pass == null || srcFile == null || outFile == null) {
                showExpectedMessage(operation, PARAM_STORAGE, PARAM_PASS, PARAM_SOURCE, PARAM_OUT);
            } else {
                sign(storage, pass, srcFile, outFile);
            }
        } else if (VERIFY.equals(operation)) {
            String signedFile = params.get(PARAM_SIGNED);
            String origFile = params.get(PARAM_ORIGINAL);
            String certFile = params.get(PARAM_CERT);

            if (signedFile == null || origFile == null || certFile == null) {
                showExpectedMessage(operation, PARAM_SIGNED, PARAM_ORIGINAL, PARAM_CERT);
            } else {
                verify(signedFile, origFile, certFile);
            }
        } else if (CREATE_PROFILE.equals(operation)) {
            String storage = params.get(PARAM_STORAGE);
            String pass = params.get(PARAM_PASS);
            String pathToStorage = params.get(PARAM_STORAGE_PATH);

            if (storage == null || pass == null || pathToStorage == null) {
                showExpectedMessage(operation, PARAM_STORAGE, PARAM_PASS, PARAM_STORAGE_PATH);
            } else {
                createProfile(storage, pass, pathToStorage);
            }
        } else if (CREATE_USER.equals(operation)) {
            createUser();
        } else if (CHECK_SERVER.equals(operation)) {
            checkServer();
        } else if (TARIFF_LIST.equals(operation)) {
            retrieveTarifList();
        } else if (REQUEST_CERTIFICATE.equals(operation)) {
            String personId = params.get(PARAM_PERSON_ID);
            String openKeyFile = params.get(PARAM_KEY_FILE);
            String tariffIdStr = params.get(PARAM_TRAIFF_ID);
            String detailIdStr = params.get(PARAM_DETAIL_ID);
            String storage = params.get(PARAM_STORAGE);
            String pass = params.get(PARAM_PASS);

            // All six flags are required here, including the key file, so from the command line
            // requestCertificate always gets a non-null openKeyFile.
            if (storage == null || pass == null || personId == null ||
                    openKeyFile == null || tariffIdStr == null || detailIdStr == null) {
                showExpectedMessage(operation, PARAM_PERSON_ID, PARAM_KEY_FILE,
                        PARAM_TRAIFF_ID, PARAM_DETAIL_ID, PARAM_STORAGE, PARAM_PASS);
            } else {
                requestCertificate(personId, openKeyFile,
                                    tariffIdStr, detailIdStr, storage, pass);
            }
        } else if (GENERATE_TWO_WEEK_KEY.equals(operation)) {
            String personId = params.get(PARAM_PERSON_ID);
            String personDN = params.get(PARAM_PERSON_DN);
            String storage = params.get(PARAM_STORAGE);
            String pass = params.get(PARAM_PASS);
            String outFile = params.get(PARAM_OUT);

            // Either -id or -dn is enough, but the usage line names only -id.
            if (storage == null || pass == null
                    || (personId == null && personDN == null) || outFile == null) {
                showExpectedMessage(operation, PARAM_PERSON_ID, PARAM_STORAGE, PARAM_PASS, PARAM_OUT);
            } else {
                generateTwoWeekKeyPair(personId, personDN, storage, pass, outFile);
            }
        } else if (GENERATE_ONE_YEAR_KEY.equals(operation)) {
            String personId = params.get(PARAM_PERSON_ID);
            String personDN = params.get(PARAM_PERSON_DN);
            String storage = params.get(PARAM_STORAGE);
            String pass = params.get(PARAM_PASS);
            String outFile = params.get(PARAM_OUT);

            if (storage == null || pass == null
                    || (personId == null && personDN == null) || outFile == null) {
                showExpectedMessage(operation, PARAM_PERSON_ID, PARAM_STORAGE, PARAM_PASS, PARAM_OUT);
            } else {
                generate365KeyPair(personId, personDN, storage, pass, outFile);
            }
        } else if (EXPORT_CERT.equals(operation)) {
            String storage = params.get(PARAM_STORAGE);
            String pass = params.get(PARAM_PASS);
            String outFile = params.get(PARAM_OUT);

            if (storage == null || pass == null || outFile == null) {
                showExpectedMessage(operation, PARAM_STORAGE, PARAM_PASS, PARAM_OUT);
            } else {
                try {
                    exportCertificate(storage, pass, outFile);
                } catch (CertificateEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (GET_USER_DN.equals(operation)) {
            String personId = params.get(PARAM_PERSON_ID);

            if (personId == null) {
                showExpectedMessage(operation, PARAM_PERSON_ID);
            } else {
                getUserDnById(personId);
            }
        } else if (GET_USER_INFO.equals(operation)) {
            String personId = params.get(PARAM_PERSON_ID);

            if (personId == null) {
                showExpectedMessage(operation, PARAM_PERSON_ID);
            } else {
                showUserInfo(personId);
            }
        } else {
            System.err.println("Unknown operation: " + operation);
        }
    }
}
