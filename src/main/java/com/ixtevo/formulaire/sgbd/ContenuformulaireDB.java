package com.ixtevo.formulaire.sgbd;

import com.jaldavex.jtf.database.OMContext;
import com.ixtevo.formulaire.bean.ContenuformulaireBean;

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
     * rs: the result set opened by select
     */
    private transient ResultSet _rs = null ;

    /**
     * Sets the database configuration to use for persistence operations
     */
    public void setCtx(OMContext _ctx) {
        this.ctx = _ctx ;
    }

    /**
     * Inserts the current bean; the id is then the key the database gives
     */
    public void add() throws Exception {
        try (PreparedStatement stmt = ctx.getConnection().prepareStatement("insert into CONTENUFORMULAIRE (ID_CONTENUFORMULAIRE , CODE_FORMULAIRE , CODE_UNIQUE , INSTANCE) values (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            stmt.setObject(1, getIdContenuformulaire(), java.sql.Types.BIGINT);
            stmt.setObject(2, getCodeFormulaire(), java.sql.Types.VARCHAR);
            stmt.setObject(3, getCodeUnique(), java.sql.Types.VARCHAR);
            stmt.setObject(4, getInstance(), java.sql.Types.LONGVARCHAR);
            if (stmt.executeUpdate() != 1) {
                throw new Exception("METHOD_AFFCTD_NOROWS") ;
            }
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                rs.next();
                setIdContenuformulaire(rs.getLong(1)) ;
            }
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("ERROR_IN_METHOD add() " + exc) ;
        }
    }

    /**
     * Updates the row of the current id with the bean's values
     */
    public void update() throws Exception {
        try (PreparedStatement stmt = ctx.getConnection().prepareStatement("update CONTENUFORMULAIRE set CODE_FORMULAIRE = ?, CODE_UNIQUE = ?, INSTANCE = ? where ID_CONTENUFORMULAIRE = ?")) {
            stmt.setObject(1, getCodeFormulaire(), java.sql.Types.VARCHAR);
            stmt.setObject(2, getCodeUnique(), java.sql.Types.VARCHAR);
            stmt.setObject(3, getInstance(), java.sql.Types.LONGVARCHAR);
            stmt.setObject(4, getIdContenuformulaire(), java.sql.Types.BIGINT);
            stmt.executeUpdate();
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("ERROR_IN_METHOD update() " + exc) ;
        }
    }

    /**
     * Deletes the row of the current id
     */
    public void delete() throws Exception {
        try (PreparedStatement stmt = ctx.getConnection().prepareStatement("delete from CONTENUFORMULAIRE where ID_CONTENUFORMULAIRE = ?")) {
            stmt.setObject(1, getIdContenuformulaire(), java.sql.Types.BIGINT);
            if (stmt.executeUpdate() != 1) {
                throw new Exception("METHOD_AFFCTD_NOROWS") ;
            }
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("ERROR_IN_METHOD delete() " + exc) ;
        }
    }

    /**
     * Must be called in this manner : select(" WHERE CODE_FORMULAIRE = 'X' ORDER BY ID_CONTENUFORMULAIRE")
     * @return the number of rows found, then read one by one with nextItem
     */
    public int select(String sqlSuffix) throws Exception {
        int count = 0 ;
        try {
            if (sqlSuffix == null) sqlSuffix = "";
            PreparedStatement stmt = ctx.getConnection().prepareStatement("select T1.ID_CONTENUFORMULAIRE, T1.CODE_FORMULAIRE, T1.CODE_UNIQUE, T1.INSTANCE from CONTENUFORMULAIRE T1 " + sqlSuffix, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            _rs = stmt.executeQuery();
            if (_rs.last()) {
                count = _rs.getRow();
            }
            _rs.beforeFirst();
        }
        catch (java.sql.SQLException exc) {
            throw new Exception("SELECT_FAILED " + exc) ;
        }
        return count ;
    }

    /**
     * Moves to the next row selected and loads it into the bean
     * @return true if the cursor is on a valid data item else false
     */
    public boolean nextItem() throws Exception {
        try {
            if (_rs.next()) {
                setIdContenuformulaire(_rs.getLong(1)) ;
                setCodeFormulaire(_rs.getString(2)) ;
                setCodeUnique(_rs.getString(3)) ;
                setInstance(_rs.getString(4)) ;
                return true ;
            }
            _rs.getStatement().close();
            _rs = null ;
            return false ;
        } catch (Exception e) {
            throw new Exception("ERROR_IN_METHOD nextItem() " + e);
        }
    }
}
