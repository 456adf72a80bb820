package com.ixtevo.formulaire.sgbd;

import com.jaldavex.jtf.database.OMContext;
import com.ixtevo.formulaire.bean.FormulaireBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The FormulaireDB class is used to persist Formulaire objects
 */

public class FormulaireDB extends FormulaireBean {


    private static final long serialVersionUID = -8588517767701162308L;

	/**
     * qualifier: the schema name in use (if not the default schema)
     */
    protected transient String qualifier = null ;

    /**
     * ctx: the context to use
     */
    protected transient OMContext ctx = null ;

    /**
     * stmt: the SQL statement
     */
    private transient PreparedStatement _stmt = null ;

    /**
     * rs: the result set
     */
    private transient ResultSet _rs = null ;



    /**
     * Returns a string representation
     */
    public String toString() {
        return toString(".");
    }

    /**
     * Returns a string representation using a separator
     */
    public String toString(String aSeparator) {
        // Fields appear in column order; null values show as "null".
        return "" + getIdFormulaire() + aSeparator + getCode() + aSeparator + getTitre() + aSeparator + getEnregistrementUnique() + aSeparator + getCodeRubrique() + aSeparator + getCodeRattachement() + aSeparator + getModele() ;
    }

    /**
     * Sets the context and the qualifier to use for persistence operations
     */
    public void setParam(OMContext _ctx, String _qualifier) {
        this.ctx = _ctx ;
        this.qualifier = "" ;
        // _qualifier must not be null. An empty value means the default schema; otherwise exactly
        // one trailing dot is kept, so "S" and "S." both give "S.".
        if (!_qualifier.equals("")) {
            if (!_qualifier.substring(_qualifier.length()-1).equals(".")) {
                this.qualifier = _qualifier + "." ;
            } else {
                this.qualifier = _qualifier;
            }
        }
    }

    /**
     * Sets the database configuration to use for persistence operations
     */
    public void setCtx(OMContext _ctx) {
        // This also resets any qualifier set before to the default schema.
        setParam(_ctx, "");
    }

    /**
     * Gets the database connection to use
     */
    private Connection getConnection() {
        return ctx.getConnection();
    }

    /**
     * Allows SQL insertion of a new Formulaire object in the database
     * @exception Exception the cause of the exception is specified in the message using one of the following codes
     * <br> METHOD_AFFCTD_NOROWS: The insert operation affected no rows
     * <br> METHOD_AFFCTD_MULTROWS: The insert operation affected multiple rows
     * <br> ERROR_IN_METHOD add(): other cause of exception
     */
    public  void add() throws Exception {
        ResultSet rs = null;
        try {
            // The id is sent as held by the bean, then overwritten below with the key the database
            // reports.
            _stmt = getConnection().prepareStatement("insert into " + qualifier + "FORMULAIRE (ID_FORMULAIRE , CODE , TITRE , ENREGISTREMENT_UNIQUE , CODE_RUBRIQUE , CODE_RATTACHEMENT , MODELE) values (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            _stmt.setObject(1, getIdFormulaire(), java.sql.Types.BIGINT);
            _stmt.setObject(2, getCode(), java.sql.Types.VARCHAR);
            _stmt.setObject(3, getTitre(), java.sql.Types.VARCHAR);
            _stmt.setObject(4, getEnregistrementUnique(), java.sql.Types.VARCHAR);
            _stmt.setObject(5, getCodeRubrique(), java.sql.Types.VARCHAR);
            _stmt.setObject(6, getCodeRattachement(), java.sql.Types.VARCHAR);
            _stmt.setObject(7, getModele(), java.sql.Types.LONGVARCHAR);
            int rowsAffected = _stmt.executeUpdate();
            // Exactly one row must be inserted. These coded exceptions are not SQLExceptions, so
            // they leave the method with their message unchanged.
            if (rowsAffected == 0) {
                throw new Exception("METHOD_AFFCTD_NOROWS") ;
            } else if (rowsAffected > 1) {
                throw new Exception("METHOD_AFFCTD_MULTROWS") ;
            }
		    rs = _stmt.getGeneratedKeys() ;
		    rs.next();
		    setIdFormulaire(rs.getLong(1)) ;
        }
        catch (java.sql.SQLException exc) {
            // Only SQL errors get the ERROR_IN_METHOD prefix; other exceptions pass through as
            // thrown.
            throw new Exception("ERROR_IN_METHOD add() " + exc) ;
        }
        finally {
            if (rs != null) {
                rs.close() ;
            }
            // Clearing the field keeps later calls from seeing an already closed statement.
            if (_stmt != null) {
                _stmt.close() ;
                _stmt = null ;
            }
        }
    }

    /**
     * Allows SQL deletion of the current Formulaire object in the database,
     * the deleted items correspond to the data bean loaded in memory
     * @exception Exception the cause of the exception is specified in the message using one of the following codes
     * <br> METHOD_AFFCTD_NOROWS: The delete operation affected no rows
     * <br> METHOD_AFFCTD_MULTROWS: The delete operation affected multiple rows
     * <br> ERROR_IN_METHOD delete(): other cause of exception
     */
    public  void delete() throws Exception {
        try {
            _stmt = getConnection().prepareStatement(new StringBuilder().append("delete from ").append(qualifier).append("FORMULAIRE ").append("where ID_FORMULAIRE = ?").toString());
            _stmt.setObject(1, getIdFormulaire(), java.sql.Types.BIGINT);
            int rowsAffected = _stmt.executeUpdate();
            // Exactly one row must match the current id; zero or several raise the coded
            // exceptions.
            if (rowsAffected == 0) {
                throw new Exception("METHOD_AFFCTD_NOROWS") ;
            } else if (rowsAffected > 1) {
                throw new Exception("METHOD_AFFCTD_MULTROWS") ;
            }
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("ERROR_IN_METHOD delete() " + exc) ;
        }
        finally {
            if (_stmt != null) {
                _stmt.close() ;
                _stmt = null ;
            }
        }
    }

    /**
     * Generates the base SQL query for select operations
     * @return the SQL query
     */
    public String getSQLBaseQuery() {
        // Suffixes passed to select and selectNoCount must refer to the table as T1. Columns come
        // in the order retrieveFromRS reads them.
        return "select distinct T1.ID_FORMULAIRE, T1.CODE, T1.TITRE, T1.ENREGISTREMENT_UNIQUE, T1.CODE_RUBRIQUE, T1.CODE_RATTACHEMENT, T1.MODELE from " + qualifier + "FORMULAIRE T1 " ;
    }


    /**
     * Moves the cursor down one Formulaire data item in the ResultSet if possible and retrieves
     * the data from the ResultSet into the current bean
     * @return true if the cursor is on a valid data item else false
     */
    public boolean nextItem() throws Exception {
        // Reads from the result set opened by select or selectNoCount. When rows run out, it
        // closes that result set and its statement, clears it and returns false.
        boolean res = false ;
        try {
            if (_rs.next()) {
                retrieveFromRS(_rs);
                res = true ;
            } else {
                try {
                    _rs.getStatement().close();
                    _rs.close();
                } finally {
                    _rs = null ;
                }
            }
        } catch (Exception e) {
            throw new Exception("ERROR_IN_METHOD nextItem() " + e);
        }
        return res ;
    }

    /**
     * Allows the SQL selection of the one Formulaire object in the database,
     * the data are inserted in the current bean
     * @exception Exception the cause of the exception is specified in the message using one of the following codes
     * <br> retrieve : METHOD_NO_RESULTS: requested Formulaire item not exists in the data base
     * <br> ERROR_IN_METHOD retrieve(): other cause of exception
     */
    public void retrieve() throws Exception {
        ResultSet rs = null;
        try {
            // Looks up the row whose id is the bean's current id; no match raises
            // METHOD_NO_RESULTS.
            _stmt = getConnection().prepareStatement(new StringBuilder().append("select T1.ID_FORMULAIRE, T1.CODE, T1.TITRE, T1.ENREGISTREMENT_UNIQUE, T1.CODE_RUBRIQUE, T1.CODE_RATTACHEMENT, T1.MODELE from ").append(qualifier).append("FORMULAIRE T1 ").append("where T1.ID_FORMULAIRE = ?").toString());
            _stmt.setObject(1, getIdFormulaire(), java.sql.Types.BIGINT);
            rs = _stmt.executeQuery() ;
            if (rs.next()) {
                retrieveFromRS(rs);
            } else {
                throw new Exception("retrieve : METHOD_NO_RESULTS") ;
            }
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("ERROR_IN_METHOD retrieve() " + exc) ;
        }
        finally {
            if (rs != null) {
                rs.close() ;
            }
            if (_stmt != null) {
                _stmt.close() ;
                _stmt = null ;
            }
        }
    }

    /**
     * Retrieves the data from the current ResultSet to the current data bean
     */
    private void retrieveFromRS(ResultSet _rs) throws Exception
    {
        try {
            // Positions 1 to 7 follow the column order of getSQLBaseQuery and retrieve; changing
            // one list means changing all three.
            setIdFormulaire(_rs.getLong(1)) ;
            setCode(_rs.getString(2)) ;
            setTitre(_rs.getString(3)) ;
            setEnregistrementUnique(_rs.getString(4)) ;
            setCodeRubrique(_rs.getString(5)) ;
            setCodeRattachement(_rs.getString(6)) ;
            setModele(_rs.getString(7)) ;
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("ERROR_IN_METHOD retrieveFromRS() " + exc) ;
        }
    }

    /**
     * Must be called in this manner :
     * selectNoCount("where T1.ID_FORMULAIRE = ? ")
     * or
     * selectNoCount("join FOO T1, BAR T2 where T1.ID_FORMULAIRE = T2.ATTRIBUT_X")
     * etc...
     * @param sqlSuffix the SQL selection criteria
     * @exception Exception the cause of the exception is specified in the message using one of the following codes
     * <br> SELECT_FAILED: other cause of exception
     */
    public void selectNoCount( String sqlSuffix) throws Exception {
        try {
            // A null suffix selects every row.
            if (sqlSuffix == null) sqlSuffix = "";
            _stmt = getConnection().prepareStatement( getSQLBaseQuery() + sqlSuffix );
            _rs = _stmt.executeQuery() ;
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("SELECT_FAILED " + exc) ;
        }
        finally {
            // Only the reference is dropped: closing the statement would also close _rs, which
            // nextItem still needs and closes with its statement when the rows run out.
            _stmt = null ;
        }
    }
    /**
     * Must be called in this manner :
     * select("where T1.ID_FORMULAIRE = ? ")
     * or
     * select("join FOO T1, BAR T2 where T1.ID_FORMULAIRE = T2.ATTRIBUT_X")
     * etc...
     * @param sqlSuffix the SQL selection criteria
     * @return the number of found data elements
     * @exception Exception the cause of the exception is specified in the message using one of the following codes
     * <br> SELECT_FAILED: other cause of exception
     */
    public int select( String sqlSuffix) throws Exception {
        int count = 0 ;
        try {
            if (sqlSuffix == null) sqlSuffix = "";
            // The count uses the same suffix as the row query, so with "where T1.CODE = ?" both
            // count and rows cover the same forms.
            String query = "select count(distinct T1.ID_FORMULAIRE) from " + qualifier + "FORMULAIRE T1 " + sqlSuffix;
            _stmt = getConnection().prepareStatement(query);
            _rs = _stmt.executeQuery();
            _rs.next();
            count = _rs.getInt(1);
            _rs.close();
            _stmt.close();
            _stmt = getConnection().prepareStatement( getSQLBaseQuery() + sqlSuffix );
            _rs = _stmt.executeQuery() ;
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("SELECT_FAILED " + exc) ;
        }
        finally {
            _stmt = null ;
        }
        return count ;
    }

    /**
     * Allows SQL update of the current Formulaire object in the database,
     * the updated items correspond to the bean loaded in memory
     * @exception Exception the cause of the exception is specified in the message using one of the following codes
     * <br> ERROR_IN_METHOD update(): other cause of exception
     */
    public  void update() throws Exception {
        try {
            // The id column is set to its own value, and the row is found by the current id. The
            // number of affected rows is not checked, so no match raises nothing.
            _stmt = getConnection().prepareStatement("update " + qualifier + "FORMULAIRE set ID_FORMULAIRE = ?, CODE = ?, TITRE = ?, ENREGISTREMENT_UNIQUE = ?, CODE_RUBRIQUE = ?, CODE_RATTACHEMENT = ?, MODELE = ? where ID_FORMULAIRE = ?");
            _stmt.setObject(1, getIdFormulaire(), java.sql.Types.BIGINT);
            _stmt.setObject(2, getCode(), java.sql.Types.VARCHAR);
            _stmt.setObject(3, getTitre(), java.sql.Types.VARCHAR);
            _stmt.setObject(4, getEnregistrementUnique(), java.sql.Types.VARCHAR);
            _stmt.setObject(5, getCodeRubrique(), java.sql.Types.VARCHAR);
            _stmt.setObject(6, getCodeRattachement(), java.sql.Types.VARCHAR);
            _stmt.setObject(7, getModele(), java.sql.Types.LONGVARCHAR);
            _stmt.setObject(8, getIdFormulaire(), java.sql.Types.BIGINT);
            _stmt.executeUpdate();
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("ERROR_IN_METHOD update() " + exc) ;
        }
        finally {
            if (_stmt != null) {
                _stmt.close() ;
                _stmt = null ;
            }
        }
    }

}
