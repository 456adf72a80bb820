package com.ixtevo.formulaire.sgbd;

import com.jaldavex.jtf.database.OMContext;
import com.ixtevo.formulaire.bean.ContenuformulaireBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The ContenuformulaireDB class is used to persist Contenuformulaire objects
 */

public class ContenuformulaireDB extends ContenuformulaireBean {

    private static final long serialVersionUID = 1L;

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
     * Sets the database configuration to use for persistence operations
     */
    public void setCtx(OMContext _ctx) {
        this.ctx = _ctx ;
    }

    /**
     * Gets the database connection to use
     */
    private Connection getConnection() {
        return ctx.getConnection();
    }

    /**
     * Allows SQL insertion of a new Contenuformulaire object in the database
     * @exception Exception the cause of the exception is specified in the message using one of the following codes
     * <br> METHOD_AFFCTD_NOROWS: The insert operation affected no rows
     * <br> METHOD_AFFCTD_MULTROWS: The insert operation affected multiple rows
     * <br> ERROR_IN_METHOD add(): other cause of exception
     */
    public  void add() throws Exception {
        ResultSet rs = null;
        try {
            _stmt = getConnection().prepareStatement("insert into CONTENUFORMULAIRE (ID_CONTENUFORMULAIRE , CODE_FORMULAIRE , CODE_UNIQUE , INSTANCE) values (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            _stmt.setObject(1, getIdContenuformulaire(), java.sql.Types.BIGINT);
            _stmt.setObject(2, getCodeFormulaire(), java.sql.Types.VARCHAR);
            _stmt.setObject(3, getCodeUnique(), java.sql.Types.VARCHAR);
            _stmt.setObject(4, getInstance(), java.sql.Types.LONGVARCHAR);
            int rowsAffected = _stmt.executeUpdate();
            if (rowsAffected == 0) {
                throw new Exception("METHOD_AFFCTD_NOROWS") ;
            } else if (rowsAffected > 1) {
                throw new Exception("METHOD_AFFCTD_MULTROWS") ;
            }
            rs = _stmt.getGeneratedKeys() ;
            rs.next();
            setIdContenuformulaire(rs.getLong(1)) ;
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("ERROR_IN_METHOD add() " + exc) ;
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
     * Allows SQL deletion of the current Contenuformulaire object in the database,
     * the deleted items correspond to the data bean loaded in memory
     * @exception Exception the cause of the exception is specified in the message using one of the following codes
     * <br> METHOD_AFFCTD_NOROWS: The delete operation affected no rows
     * <br> METHOD_AFFCTD_MULTROWS: The delete operation affected multiple rows
     * <br> ERROR_IN_METHOD delete(): other cause of exception
     */
    public  void delete() throws Exception {
        try {
            _stmt = getConnection().prepareStatement("delete from CONTENUFORMULAIRE where ID_CONTENUFORMULAIRE = ?");
            _stmt.setObject(1, getIdContenuformulaire(), java.sql.Types.BIGINT);
            int rowsAffected = _stmt.executeUpdate();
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
     * Moves the cursor down one Contenuformulaire data item in the ResultSet if possible and retrieves
     * the data from the ResultSet into the current bean
     * @return true if the cursor is on a valid data item else false
     */
    public boolean nextItem() throws Exception {
        boolean res = false ;
        try {
            if (_rs.next()) {
                setIdContenuformulaire(_rs.getLong(1)) ;
                setCodeFormulaire(_rs.getString(2)) ;
                setCodeUnique(_rs.getString(3)) ;
                setInstance(_rs.getString(4)) ;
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
     * Must be called in this manner :
     * select("where T1.CODE_FORMULAIRE = ? ")
     * or
     * select("join FOO T1, BAR T2 where T1.ID_CONTENUFORMULAIRE = T2.ATTRIBUT_X")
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
            String query = "select count(distinct T1.ID_CONTENUFORMULAIRE) from CONTENUFORMULAIRE T1 " + sqlSuffix;
            _stmt = getConnection().prepareStatement(query);
            _rs = _stmt.executeQuery();
            _rs.next();
            count = _rs.getInt(1);
            _rs.close();
            _stmt.close();
            _stmt = getConnection().prepareStatement("select distinct T1.ID_CONTENUFORMULAIRE, T1.CODE_FORMULAIRE, T1.CODE_UNIQUE, T1.INSTANCE from CONTENUFORMULAIRE T1 " + sqlSuffix);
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
     * Allows SQL update of the current Contenuformulaire object in the database,
     * the updated items correspond to the bean loaded in memory
     * @exception Exception the cause of the exception is specified in the message using one of the following codes
     * <br> ERROR_IN_METHOD update(): other cause of exception
     */
    public  void update() throws Exception {
        try {
            _stmt = getConnection().prepareStatement("update CONTENUFORMULAIRE set ID_CONTENUFORMULAIRE = ?, CODE_FORMULAIRE = ?, CODE_UNIQUE = ?, INSTANCE = ? where ID_CONTENUFORMULAIRE = ?");
            _stmt.setObject(1, getIdContenuformulaire(), java.sql.Types.BIGINT);
            _stmt.setObject(2, getCodeFormulaire(), java.sql.Types.VARCHAR);
            _stmt.setObject(3, getCodeUnique(), java.sql.Types.VARCHAR);
            _stmt.setObject(4, getInstance(), java.sql.Types.LONGVARCHAR);
            _stmt.setObject(5, getIdContenuformulaire(), java.sql.Types.BIGINT);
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
