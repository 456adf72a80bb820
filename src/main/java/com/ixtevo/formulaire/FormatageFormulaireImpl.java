/*
 * Renders the HTML of a form whose definition and saved or resubmitted answers are held in an
 * InfoBean and a Properties set, writing everything into one StringWriter whose text formaterHtml
 * returns. A style starting with DISPOSITION produces the whole form in one call: opening tag,
 * every field, closing tag. Otherwise the caller asks for one piece at a time: DEBUT, a single
 * field by its code, or FIN. With style E, the DEBUT call stores the formatter, the form InfoBean
 * and the answers in ctx datas under keys suffixed with the form code. Later calls read them back,
 * and FIN removes them. Any exception yields an empty string.
 */
package com.ixtevo.formulaire;

import com.jaldavex.jtf.core.FormateurJSP;
import com.jaldavex.jtf.core.InfoBean;
import com.ixtevo.formulaire.om.Contenuformulaire;
import com.ixtevo.formulaire.processus.TraitementFormulaire;
import com.ixtevo.formulaire.util.FormulaireUtil;
import com.drarinor.utils.ContexteUniv;
import com.drarinor.utils.URLResolver;
import com.drarinor.utils.sql.clause.ClauseWhere;
import com.drarinor.utils.sql.criterespecifique.ConditionHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances keep per-call state in fields. formaterHtml resets sw and the four argument fields.
 * The other fields keep what an earlier call left unless initialiserInfosFormatage overwrites
 * them, and saisie is only ever switched to false.
 */
public class FormatageFormulaireImpl implements FormatageFormulaire
{ 
  private static final Logger LOGGER = LoggerFactory.getLogger(FormatageFormulaireImpl.class);
  
  /** The infoBean formulaire. */
  protected InfoBean infoBeanFormulaire=null;
  
  /** The fmt. */
  protected FormateurJSP fmt=null;
  
  /** The proprietes contenu. */
  protected Properties proprietesContenu=null;
  
  /** The code unique. */
  protected String codeUnique=null;
  
  /** The style. */
  protected String style=null;
  
  /** The code. */
  protected String code=null;
  
  /** The element. */
  protected String element=null;
  
  /** The ctx. */
  protected ContexteUniv ctx=null;
  
  /** The sw. */
  protected StringWriter sw=null;
  
  /** The saisie. */
  protected boolean saisie=true;
  
  /** The df. */
  protected DecimalFormat df=new DecimalFormat();
  
  /** The info bean. */
  protected InfoBean infoBean=null;
  
  /** The page referer. */
  protected String pageReferer=null;
  
  /* (non-Javadoc)
   * @see com.ixtevo.formulaire.FormatageFormulaire#formaterHtml(com.drarinor.utils.ContexteUniv, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public String formaterHtml(ContexteUniv _ctx, String _code, String _style, String _element)
  {
    // Arguments go into fields because every protected helper reads ctx, code, style and element
    // from there rather than from parameters.
    this.ctx=_ctx;
    this.code=_code;
    this.style=_style;
    this.element=_element;
    try
    {
      // A new writer per call, so output never carries over from a previous call on the same
      // instance.
      sw=new StringWriter();
      
      initialiserInfosFormatage();
      
      // If no form InfoBean was found, for example a piecewise call whose DEBUT did not store one,
      // nothing is written and the result is empty.
      if (infoBeanFormulaire!=null)
      {
        // The lowercased style becomes a CSS class on the form tag, so DISPOSITION1 gives class
        // "formulaire_redacteur disposition1".
        if (style.startsWith("DISPOSITION"))
        {
          // Formaté précédement (en table ou un bloc)
          formaterDebutFormulaire(style.toLowerCase(),_ctx.getCodeRubriquePageCourante());
          formaterHtmlUnBloc();
          formaterFinFormulaire();
        }
        else if ("DEBUT".equals(element))
        {
          // Formatage du début
          formaterDebutFormulaire("",_ctx.getCodeRubriquePageCourante());
        }
        else if ("FIN".equals(element))
        {
          // Formatage de la fin
          formaterFinFormulaire();
        }
        else
        {
          // Formatage d'un champ parmis la liste
          int nbChamp=((Integer)infoBeanFormulaire.get("LISTE_NB_CHAMPS")).intValue();
          // Every field whose code equals element is written, so duplicate codes would each be
          // rendered.
          for(int numeroChamp=0;numeroChamp<nbChamp;numeroChamp++)
          {
            String codeChamp=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_CODE");
            if (codeChamp.equals(element))
            {
              // A captcha precedes the first button of a run of EVENT fields when ctx has no code.
              // For field types INPUT, EVENT, EVENT, asking for index 1 writes captcha then
              // button, while index 2 writes only its button.
              if (ctx.getCode().length()==0
                  && "EVENT".equals(infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_TYPE"))
                  && !"EVENT".equals(infoBeanFormulaire.getString("CHAMP"+(numeroChamp-1)+"_TYPE")))
              {
                formaterChampCaptcha();
              }
              
              formaterChampHtml(numeroChamp);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // The partly written writer is replaced so the caller never receives half a form.
      LOGGER.error("erreur lors du formatage du formulaire", e);
      sw=new StringWriter();
    }
    return sw.toString();
  }
  
  /**
   * Initialiser infos formatage.
   *
   * @throws Exception the exception
   */
  protected void initialiserInfosFormatage() throws Exception
  {
    // Three-digit padding used for select option keys: index 7 formats as "007", 12 as "012".
    df.applyPattern("000");
    // DISPOSITION1, DISPOSITION2 and the E/DEBUT call build state from the database and session.
    // Every other call only reads what an earlier E/DEBUT call stored in ctx datas.
    if (!"DISPOSITION2".equals(style) && !"DISPOSITION1".equals(style) && !("E".equals(style) && "DEBUT".equals(element)))
    {
      fmt=(FormateurJSP)ctx.getDatas().get("FORMULAIRE_FORMATEUR"+code);
      infoBeanFormulaire=(InfoBean)ctx.getDatas().get("FORMULAIRE_INFOBEAN"+code);
      proprietesContenu=(Properties)ctx.getDatas().get("FORMULAIRE_CONTENU"+code);
      
      // Mémoire
      if ("E".equals(style) && "FIN".equals(element))
      {
        // The fields were already filled just above, so the FIN call can still render before these
        // entries disappear.
        ctx.getDatas().remove("FORMULAIRE_FORMATEUR"+code);
        ctx.getDatas().remove("FORMULAIRE_INFOBEAN"+code);
        ctx.getDatas().remove("FORMULAIRE_CONTENU"+code);
      }
    }
    else
    {
      // getSession(false) never creates a session. The infoBean left there by a previous
      // submission is removed once read, so its error message and values are shown only once.
      if (ctx.getRequeteHTTP().getSession(false)!=null)
      {
        infoBean=(InfoBean)ctx.getRequeteHTTP().getSession(false).getAttribute("infoBean");
        if (infoBean!=null)
        {
          pageReferer=(String)infoBean.get("PAGE_REFERER");
          ctx.getRequeteHTTP().getSession(false).removeAttribute("infoBean");
        }
      }
      
      // Without a referer from the submission, the current page URL is used, and it ends up in the
      // hidden PAGE_REFERER field.
      if (pageReferer==null && StringUtils.isNotBlank(ctx.getUrlPageCourante()))
        pageReferer=ctx.getUrlPageCourante();
      infoBeanFormulaire=TraitementFormulaire.getInfoBeanFormulaire(ctx,code);
      fmt=new FormateurJSP();
      
      // With ENREGISTREMENT_UNIQUE set to "1", the saved record is keyed by the ctx code.
      // Otherwise it is keyed by CODE_UNIQUE taken from ctx datas.
      if ("1".equals(infoBeanFormulaire.getString("ENREGISTREMENT_UNIQUE")))
        codeUnique=ctx.getCode();
      else
        codeUnique=(String)ctx.getDatas().get("CODE_UNIQUE");
      
      // Si collecte réalisée ==> on charge les données
      if (codeUnique!=null && codeUnique.length()>0)
      {
        // Saved answers are looked up by form code and unique code. Only the first matching row is
        // read, and its instance text is parsed in Properties format.
        Contenuformulaire contenu=new Contenuformulaire();
        contenu.init();
        
        ClauseWhere whereCodeFormulaireEtCodeUnique = new ClauseWhere(ConditionHelper.egalVarchar("CODE_FORMULAIRE",code));
        whereCodeFormulaireEtCodeUnique.and(ConditionHelper.egalVarchar("CODE_UNIQUE",codeUnique));
        
        contenu.select(whereCodeFormulaireEtCodeUnique.formaterSQL());
        if (contenu.nextItem())
        {
          // Chargement des données
          String instance=contenu.getInstance();
          proprietesContenu=new Properties();
          proprietesContenu.load(new StringReader(instance));
        }
      }
      
      // After a rejected submission the answers are rebuilt from what was typed. These replace any
      // saved record loaded above, so the redisplayed form keeps the user's input.
      if (infoBean!=null && StringUtils.isNotEmpty(infoBean.getMessageErreur()))
      {          
        // Recalcul (permet de conserver les données saisie)
        proprietesContenu=new Properties();
        
        int nbChamp=0,j=0;
        int numeroChamp=0;
        nbChamp=((Integer)infoBeanFormulaire.get("LISTE_NB_CHAMPS")).intValue();
        for(numeroChamp=0;numeroChamp<nbChamp;numeroChamp++)
        {
          String codeChamp=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_CODE");
          
          // Test si un champ positionne
          if (infoBean.get(codeChamp)!=null && infoBean.getString(codeChamp).length()>0)
          {
            // Non-empty submitted values are copied as they are; radio and checkbox fields are
            // then overwritten below.
            proprietesContenu.put(codeChamp,infoBean.get(codeChamp));
          }
          
          String value=null;
          int nbItem=((Integer)infoBeanFormulaire.get("CHAMP"+numeroChamp+"_NB_ITEM")).intValue();
          
          // Radios submit the item index. Value "2" on field 3 is turned into the code stored
          // under CHAMP3_ITEM2_CODE, which is what the rendering code compares against.
          String codeChampItem=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+infoBean.get(codeChamp)+"_CODE");
          if (infoBean.get(codeChamp)!=null && codeChampItem !=null && "RD".equals(infoBeanFormulaire.get("CHAMP"+numeroChamp+"_TYPE_LISTE")))
          {
            // Mise à jour de la clé de la réponse
            proprietesContenu.put(codeChamp,infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+infoBean.get(codeChamp)+"_CODE"));
          }
          else if ("CB".equals(infoBeanFormulaire.get("CHAMP"+numeroChamp+"_TYPE_LISTE")))
          {
            // Each item j counts as ticked when the submitted key code_j equals "1". With items 0
            // and 2 ticked and codes A, B, C, this gives "A,C". When none is ticked, an empty
            // string is stored.
            value="";
            for(j=0;j<nbItem;j++)
            {
              // Lecture des cases à cocher
              if ("1".equals(infoBean.get(codeChamp+"_"+j)))
              {
                if (value.length()>0)
                  value+=",";
                value+=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_CODE");
              }
            }
            proprietesContenu.put(codeChamp,value);
          }
        }
      }
      
      // The state built here is kept for the later piecewise calls with the same code. The answers
      // are stored only when some exist.
      if ("E".equals(style) && "DEBUT".equals(element))
      {
        ctx.getDatas().put("FORMULAIRE_FORMATEUR"+code,fmt);
        ctx.getDatas().put("FORMULAIRE_INFOBEAN"+code,infoBeanFormulaire);
        if (proprietesContenu!=null)
        {
          ctx.getDatas().put("FORMULAIRE_CONTENU"+code,proprietesContenu);
        }
      }
    }

    // Display-only mode: with saisie false, buttons are skipped and every field is passed to the
    // formatter with format 0.
    if (ctx.getDatas().get("AFFICHAGE_FORMULAIRE")!=null && ctx.getDatas().get("AFFICHAGE_FORMULAIRE").equals("1"))
      saisie=false;
  }
  
  /**
   * Formater html un bloc.
   *
   * @throws Exception the exception
   */
  protected void formaterHtmlUnBloc() throws Exception
  {
    
    // firstEvent is true while no button paragraph is open. Each run of consecutive EVENT fields
    // shares one validation paragraph, which a following non-EVENT field or the end of the list
    // closes.
    int nbChamp=((Integer)infoBeanFormulaire.get("LISTE_NB_CHAMPS")).intValue();
      
    boolean firstEvent=true;
    for(int numeroChamp=0;numeroChamp<nbChamp;numeroChamp++)
    {
      String typeChamp=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_TYPE");
      String libelleChamp=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_LIBELLE");
      String typeListe=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_TYPE_LISTE");
      boolean obligatoire=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_OBLIGATOIRE").equals("1");
      String codeChamp=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_CODE");

      if ("EVENT".equals(typeChamp))
      {
        // In display-only mode EVENT fields produce no output at all, not even the paragraph.
        if (saisie)
        {
          if (firstEvent)
          {
            // The captcha is written before each new button run when ctx has no code.
            if (ctx.getCode().length()==0)
            {
              formaterChampCaptcha();
            }
            sw.write("<p class=\"validation\">");
          }
          formaterChampHtml(numeroChamp);
          firstEvent=false;
        }
      }
      else
      {
        if (!firstEvent)
        {
          // Fin de boutons précédents
          sw.write("</p>");
          firstEvent=true;
        }

        // Les radios et les cases à cocher ont un libellé de groupe, pas un label
        if (typeListe.equals("RD") || typeListe.equals("CB"))
        {
          sw.write("<p "+(obligatoire?"class=\"obligatoire\"":"")+">");
          sw.write("<span class=\"label\">");
                
          sw.write(libelleChamp);
          
          if (obligatoire)
            sw.write(" (*)");
          sw.write("</span>");
          formaterChampHtml(numeroChamp);
          sw.write("</p>");
        }
        else
        {
          // Other fields get a label whose for attribute is the field code.
          sw.write("<p "+(obligatoire?"class=\"obligatoire\"":"")+">");
          sw.write("<label for=\""+codeChamp+"\">");
          sw.write(libelleChamp);
          if (obligatoire)
            sw.write(" (*)");
          sw.write("</label>");
          formaterChampHtml(numeroChamp);
          sw.write("</p>");
        }        
      }
    }
    // Closes the button paragraph when the last fields of the form are buttons.
    if (!firstEvent)
    {
      // Fin de boutons précédents
      sw.write("</p>");
    }
  }

  /**
   * Formater champ captcha.
   */
  private void formaterChampCaptcha() 
  {
    // The typed captcha is posted as VALIDATION_ANONYME next to the image served by
    // /captcha?image.
    sw.write("<p>");
    sw.write("<label for=\"VALIDATION_ANONYME\">"+FormulaireUtil.getMessage("ST_VALIDATION_ANONYME")+"</label>");
    sw.write("<span class=\"captcha\">"
            +"<input type=\"text\" id=\"VALIDATION_ANONYME\" name=\"VALIDATION_ANONYME\" value=\"\" title=\""+FormulaireUtil.getMessage("ST_VALIDATION_IMAGE")+"\" required=\"required\">"
            +"<br/>"
            +"<img src=\"/captcha?image\" alt=\"\" class=\"captcha\">");
    // The audio link appears only when the captcha.audio property is exactly "1".
    if ("1".equals(FormulaireUtil.getProperty("captcha.audio")))
    {
      sw.write("<a href=\"/captcha?audio\" title=\""+FormulaireUtil.getMessage("ST_VALIDATION_AUDIO_TITLE")+"\" onclick=\"javascript:window.open(this.href, 'Mot à saisir', ''); return false;\">"+FormulaireUtil.getMessage("ST_VALIDATION_AUDIO")+"</a>");
    }
    sw.write("</span>");
    sw.write("</p>");
  }
    
  /**
   * Formater debut formulaire.
   *
   * @param disposition the disposition
   * @param codeRubriqueCourante
   * @throws Exception the exception
   */
  protected void formaterDebutFormulaire(String disposition, String codeRubriqueCourante) throws Exception
  {
    // The error message from the previous submission is shown above the form. infoBean is only set
    // by the building branch of initialiserInfosFormatage.
    if (infoBean!=null && infoBean.getMessageErreur().length()>0)
    {
      sw.write("<p class=\"erreur\">"+infoBean.getMessageErreur()+"</p>");
    }

    // The form posts to the SG servlet. It switches to a multipart encoding whenever the
    // definition has a FICHIER entry, so file fields can upload.
    sw.write("<form method=\"post\" action=\""+URLResolver.getAbsoluteUrl("/servlet/com.jaldavex.jtf.core.SG", ctx)+"\" class=\"formulaire_redacteur "+disposition+"\" "+(infoBeanFormulaire.getString("FICHIER")!=null?"enctype=\"multipart/form-data\"":"")+">");
    sw.write("<div>");
    // Only the referer is HTML-escaped among the hidden values.
    sw.write("<input type=\"hidden\" name=\"PAGE_REFERER\" value=\""+StringEscapeUtils.escapeHtml4(pageReferer)+"\"/>");
    sw.write("<input type=\"hidden\" name=\"PROC\" value=\"SAISIE_FORMULAIRE\"/>");
    sw.write("<input type=\"hidden\" name=\"EXT\" value=\"formulaire\"/>");
    sw.write("<input type=\"hidden\" name=\"ACTION\" value=\"SAISIE_ENREGISTRER\"/>");
    sw.write("<input type=\"hidden\" name=\"CODE\" value=\""+infoBeanFormulaire.getString("CODE")+"\"/>");
    sw.write("<input type=\"hidden\" name=\"ECRAN_LOGIQUE\" value=\"FIN_SAISIE\"/>");
    // The unique code is sent back with the submission only when one was resolved during
    // initialisation.
    if (StringUtils.isNotBlank(codeUnique))
      sw.write("<input type=\"hidden\" name=\"CODE_UNIQUE\" value=\""+codeUnique+"\"/>");
    // RH carries the current section code only when it is not blank.
    if(StringUtils.isNotBlank(codeRubriqueCourante)) {
      sw.write("<input type=\"hidden\" name=\"RH\" value=\""+codeRubriqueCourante+"\"/>");
    }
    sw.write("</div>");
  } 
    
  /**
   * Formater fin formulaire.
   *
   * @throws Exception the exception
   */
  protected void formaterFinFormulaire() throws Exception
  {
    // Closes the form opened by formaterDebutFormulaire. In piecewise mode this comes from the FIN
    // call.
    sw.write("</form>");    
  }
  
  /**
   * Formater champ html.
   *
   * @param numeroChamp the numero champ
   * @throws Exception the exception
   */
  protected void formaterChampHtml(int numeroChamp) throws Exception
  {
    // Dispatches on the field type. Text-like fields first put their current value into
    // infoBeanFormulaire under the field code, then let the formatter render it.
    String codeChamp=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_CODE");
    String typeChamp=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_TYPE");    
    String libelleChamp=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_LIBELLE");
    
    if ("EVENT".equals(typeChamp) && saisie)
    {
      String typeAction=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_TYPE_ACTION");
      
      // ANNULER and RESET both produce a reset button. Any other action makes a submit button,
      // preceded by a hidden NUMERO_ACTION carrying the field index.
      if ("ANNULER".equals(typeAction))
        sw.write("<input type=\"reset\" class=\"reset\" value=\""+libelleChamp+"\" /> ");
      else if (typeAction.equals("RESET"))
        sw.write("<input type=\"reset\" class=\"reset\" value=\""+libelleChamp+"\" /> ");
      else
      {
          sw.write("<input type=\"hidden\" name=\"NUMERO_ACTION\" value=\""+numeroChamp+"\"/>");
          sw.write("<input type=\"submit\" class=\"submit\" value=\""+libelleChamp+"\" /> ");
      }
    }
    else if ("INPUT".equals(typeChamp))
    {
      // Defaults to 32 characters. A missing or non-numeric NBCARMAX is ignored, and the default
      // is kept.
      int nbCarmax=32;
      try { nbCarmax=Integer.parseInt(infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_NBCARMAX")); } catch(Exception e){}

      // Format is 1 for an optional field, 2 for a mandatory one, and 0 whenever saisie is off.
      int formatSaisie=1;
      if (infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_OBLIGATOIRE").equals("1"))
        formatSaisie=2;
      
      if (!saisie)
        formatSaisie=0;

      // Le champ est positionné
      if (proprietesContenu!=null)
      {
        // With answers present, only a stored value replaces the current one. The default INSTANCE
        // value is used only when there are no answers at all.
        if (proprietesContenu.getProperty(codeChamp)!=null)
          infoBeanFormulaire.set(codeChamp,proprietesContenu.getProperty(codeChamp));
      }
      else
        infoBeanFormulaire.set(codeChamp,infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_INSTANCE"));
      
      fmt.insererChampSaisie(sw,infoBeanFormulaire,codeChamp,formatSaisie,0,0,nbCarmax,"LIB="+libelleChamp);
    }
    else if("TEXTAREA".equals(typeChamp))
    {
      // Same flow as INPUT, with a default limit of 8000 characters and a different layout
      // argument for the formatter.
      int nbCarmax=8000;
      try { nbCarmax=Integer.parseInt(infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_NBCARMAX")); } catch(Exception e){}

      int formatSaisie=1;
      if (infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_OBLIGATOIRE").equals("1"))
        formatSaisie=2;
      
      if (!saisie)
        formatSaisie=0;
      
      // Le champ est positionné
      if (proprietesContenu!=null)
      {
        if (proprietesContenu.getProperty(codeChamp)!=null)
          infoBeanFormulaire.set(codeChamp,proprietesContenu.getProperty(codeChamp));
      }
      else
        infoBeanFormulaire.set(codeChamp,infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_INSTANCE"));

      fmt.insererChampSaisie(sw,infoBeanFormulaire,codeChamp,formatSaisie,5,0,nbCarmax,"LIB="+libelleChamp);
    }
    else if(typeChamp.equals("FILE"))
    {
      // Same flow as INPUT, with a default limit of 200 characters.
      int nbCarmax=200;
      try { nbCarmax=Integer.parseInt(infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_NBCARMAX")); } catch(Exception e){}

      int formatSaisie=1;
      if (infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_OBLIGATOIRE").equals("1"))
        formatSaisie=2;

      if (!saisie)
        formatSaisie=0;

      // Le champ est positionné
      if (proprietesContenu!=null)
      {
        if (proprietesContenu.getProperty(codeChamp)!=null)
          infoBeanFormulaire.set(codeChamp,proprietesContenu.getProperty(codeChamp));
      }
      else
        infoBeanFormulaire.set(codeChamp,infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_INSTANCE"));
      
      fmt.insererChampSaisie(sw,infoBeanFormulaire,codeChamp,formatSaisie,9,0,nbCarmax,"LIB="+libelleChamp);    	  
    }
    else if ("SELECT".equals(typeChamp))
    {
      int formatSaisie=1;
      if (infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_OBLIGATOIRE").equals("1"))
        formatSaisie=2;

      if (!saisie)
        formatSaisie=0;

      String typeListe=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_TYPE_LISTE");
      
      // Checkbox lists set key code_j to "1" for each selected item; the formatter then renders
      // each box from that key.
      if ("CB".equals(typeListe))
      {
        // Affichage des cases à cocher
        int nbItem=((Integer)infoBeanFormulaire.get("CHAMP"+numeroChamp+"_NB_ITEM")).intValue();
        if (nbItem>0)
        {
          sw.write("<span class=\"checkbox\">");
        }
        for(int j=0;j<nbItem;j++)
        {
          String codeItem=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_CODE");
          String libelleItem=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_LIBELLE");
          
          boolean selectionne=false;
          if (proprietesContenu!=null && proprietesContenu.getProperty(codeChamp)!=null)
          {
            // The negative limit keeps trailing empty strings, so "A,B," yields three entries. An
            // item is selected when its code matches any of them.
            String lstCodeSelectionne[]=proprietesContenu.getProperty(codeChamp).split(",",-2);
            for(String element: lstCodeSelectionne)
            {
              if (element.equals(codeItem))
                selectionne=true;
            }
          }
          // Default selections from _SELECTION apply only when no stored value exists for this
          // field.
          if (!selectionne)
            if (proprietesContenu==null || proprietesContenu.getProperty(codeChamp)==null)
            {
              if (infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_SELECTION").equals("1"))
              	selectionne=true;
            }
          if (selectionne)
            infoBeanFormulaire.set(codeChamp+"_"+j,"1");
          sw.write("<span>");
          // When editing, every item is rendered as a box with its label. In display-only mode,
          // only selected items appear, in bold.
          if (saisie)
          {
            fmt.insererChampSaisie(sw,infoBeanFormulaire,codeChamp+"_"+j,1,7,0,255,"LIB="+libelleChamp);
            sw.write("<label for=\""+codeChamp+"_"+j+"\" class=\"checkbox\"> ");
            sw.write(libelleItem);
            sw.write("</label>");
          }
          else if (selectionne)
          {
        	sw.write("<label for=\"\"><strong>");
            sw.write(libelleItem);
            sw.write("</strong></label>");
          }
          sw.write("<br/></span>");
        }
        if (nbItem>0)
        {
          sw.write("</span>");
        }
      }
      else if ("RD".equals(typeListe))
      {
        // Affichage des boutons radio
        int nbItem=((Integer)infoBeanFormulaire.get("CHAMP"+numeroChamp+"_NB_ITEM")).intValue();
        if (nbItem>0)
        {
        	sw.write("<span class=\"radio\">");
        }
        for(int j=0;j<nbItem;j++)
        {
          String codeItem=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_CODE");
          String libelleItem=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_LIBELLE");
          
          boolean selectionne=false;
          if (proprietesContenu!=null && proprietesContenu.getProperty(codeChamp)!=null)
          {
            // On a les réponses ==> on récupère les sélectionnées originales
            if (proprietesContenu.getProperty(codeChamp).equals(codeItem))
              selectionne=true;                    
          }
          
          if (!selectionne)
            if (proprietesContenu==null || proprietesContenu.getProperty(codeChamp)==null)
            {
              // Pas de réponses ==> on verifie par défaut le formulaire
              if (infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_SELECTION").equals("1"))
              	selectionne=true;            
            }
          
          // The radio value is the item index j. Index rather than code is what the radio
          // formatter and the submission use.
          if (selectionne)
            infoBeanFormulaire.set(codeChamp,String.valueOf(j));
          sw.write("<span>");
          if (saisie)
          {
            // Possibilité plusieurs RADIO sur la même page
            infoBeanFormulaire.set("DONOT_PRESELECT_"+codeChamp,"1");
            // DONOT_PRESELECT is set before each radio so the formatter handles one item per call.
            // getIndiceRadio then supplies the suffix used by the label's for attribute.
            fmt.insererChampSaisie(sw,infoBeanFormulaire,codeChamp,1,8,0,255);  //1=facultatif
            sw.write("<label for=\""+codeChamp+"_"+fmt.getIndiceRadio()+"\" class=\"radio\"> ");
            sw.write(libelleItem);
            sw.write("</label>");
          }
          else if (selectionne)
          {
        	sw.write("<label for=\""+codeChamp+"_"+fmt.getIndiceRadio()+"\"><strong>");
            sw.write(libelleItem);
            sw.write("</strong></label>");
          }
          sw.write("<br/></span>");
        }
        if (nbItem>0)
        {
        	sw.write("</span>");
        }
      }
      else if ("S1".equals(typeListe))
      {
        // Affichage du champ liste
        int nbItem=((Integer)infoBeanFormulaire.get("CHAMP"+numeroChamp+"_NB_ITEM")).intValue();
        // Option keys are padded indexes, so "002" sorts before "010" as a string and the list
        // keeps item order up to 999 items.
        Hashtable<String, String> lstItem=new Hashtable<String, String>();
        for(int j=0;j<nbItem;j++)
        {
          String codeItem=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_CODE");
          String libelleItem=infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_LIBELLE");
          
          String codeValeur=df.format(j); 
          lstItem.put(codeValeur,libelleItem);

          // With answers present, the option whose code matches the stored value is selected.
          // Defaults apply only when proprietesContenu is null, so answers lacking this field
          // select nothing.
          if (proprietesContenu!=null)
          {
            if (proprietesContenu.getProperty(codeChamp)!=null)
            {
              // On a les réponses ==> on récupère les sélectionnées originales
              if (proprietesContenu.getProperty(codeChamp).equals(codeItem))
                infoBeanFormulaire.set(codeChamp,codeValeur);
            }
          }
          else if (proprietesContenu==null || proprietesContenu.getProperty(codeChamp)==null)
          {
            // Pas de réponses ==> on verifie par défaut le formulaire
            if (infoBeanFormulaire.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_SELECTION").equals("1"))
              infoBeanFormulaire.set(codeChamp,codeValeur);
          }
        }
        // The options are passed to the combo formatter through a CHAMPn_LISTE entry in the same
        // InfoBean.
        infoBeanFormulaire.set("CHAMP"+numeroChamp+"_LISTE",lstItem);
        fmt.insererComboHashtable(sw,infoBeanFormulaire,codeChamp,formatSaisie,"CHAMP"+numeroChamp+"_LISTE","TRI_CLE,LIB="+libelleChamp);
      }
    }
  }  
}
