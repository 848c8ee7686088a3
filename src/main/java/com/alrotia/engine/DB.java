/*
 * Defines a local SQLite store for orders, customers, items, receipts and firm and user settings,
 * plus a thin data-access layer over it. Table and column names are public string constants, and
 * the CREATE strings are built from them. The nested helper builds every table on a fresh install,
 * or runs a chain of upgrade steps from any older schema version. A caller builds the object with
 * a Context and must call openDatabase before anything else, because every query goes through the
 * writable handle it stores. After that, generic helpers insert, update, delete and read rows as
 * String arrays, and two order methods replace an order's header and items inside one explicit
 * transaction.
 */
package com.alrotia.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Log;

import com.alrotia.classes.Customer;
import com.alrotia.classes.Item;
import com.alrotia.classes.Order;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All instance methods share the handle in mdb, and isOpen uses mdbHelper. Both stay null until
 * openDatabase runs, so calling any method before it throws a NullPointerException.
 */
public class DB{
	
	/*================= tables ================*/
	public static final String 	TBL_DELETE_MST				= "tbl_delete_mst";	
	/**
	 * Table names are lower-case literals, and every query method splices them into SQL text as
	 * they stand, so renaming one here renames it in every generated statement but not in existing
	 * database files.
	 */
	public static final String 	TBL_REF_DET			 		= "tbl_ref_det";
	public static final String	TBL_SPECIAL_RATE_MST		= "tbl_special_rate_mst";
	public static final String	TBL_CUST_CAT_RATE_MST		= "tbl_cust_cat_rate_mst";
	public static final String 	TBL_MULTI_FIRM_DET			= "tbl_multi_firm_det";
	public static final String 	TBL_USER_INFO				= "tbl_user_info";
	public static final String 	TBL_FIRM_MASTER        		= "tbl_firm_mst";
	public static final String 	TBL_CHEM_REC        		= "tbl_chem_rec";
	public static final String 	TBL_CHEM_REC_DET       		= "tbl_chem_rec_det";
	public static final String 	TBL_CHEM_REC_DET_TEMP		= "tbl_chem_rec_det_temp";
	public static final String 	TBL_BANK_MASTER				= "tbl_bank_mst";
	public static final String 	TBL_ORDERS             		= "tbl_orders";
	public static final String 	TBL_ORDERS_TEMP        		= "tbl_orders_temp";
	public static final String 	TBL_ORDER_ITEMS        		= "tbl_order_items";
	public static final String 	TBL_ORDER_ITEMS_TEMP   		= "tbl_order_items_temp";
	public static final String 	TBL_FAVOURITE_ITEM			= "tbl_fav_item";
	public static final String 	TBL_SHIP_DETAILS       		= "tbl_ship_det";
	public static final String 	TBL_AREA_MASTER        		= "tbl_area_mst";
	public static final String 	TBL_ITEM_MASTER        		= "tbl_item_mst";
	public static final String 	TBL_CHEM_MASTER        		= "tbl_chem_mst";
	public static final String 	TBL_SCHEME_MST         		= "tbl_scheme_mst";
	public static final String 	TBL_NH_MAP             		= "tbl_nh_map";
	public static final String 	TBL_SMAN_MAP           		= "tbl_sman_map";
	public static final String 	TBL_PENDING_BILLS      		= "tbl_pending_bills";
	public static final String 	TBL_PENDING_CHEQ       		= "tbl_pending_cheq";
	public static final String 	TBL_SALES              		= "tbl_sales";
	public static final String 	TBL_STOCK              		= "tbl_stock";
	public static final String 	TBL_LOST_ORDER        		= "tbl_lost_order";

	/*============ common fields =============*/
	public static final String 	TABLE_NAME             		= "c_table_name";
	/**
	 * These common columns are used only by the delete_mst table, whose CREATE string lists them
	 * all together with a firm code and a code.
	 */
	public static final String 	N_DELETE               		= "n_delete";
	public static final String 	N_MST_TYPE             		= "n_mst_type";
	public static final String 	C_REMARK               		= "c_remark";
	/**
	 * REMARK and C_REMARK name the same column, as do LDATE and D_LDATE below. Changing one
	 * constant without the other would split code that reads and writes one column into two
	 * different columns.
	 */
	public static final String 	REMARK               		= "c_remark";
	public static final String 	C_USER                 		= "c_user";
	public static final String 	C_BATCH                		= "c_batch";
	public static final String 	C_CATEGORY_CODE        		= "c_category_code";
	public static final String 	C_BR_CODE              		= "c_br_code";
	public static final String 	D_LDATE                		= "d_ldate";
	public static final String 	LDATE                		= "d_ldate";
	public static final String 	D_DATE                 		= "d_date";

	/*============ firm_mst fields ============*/
	public static final String 	LOGIN_ID             		= "c_login_id";
	public static final String 	PASSWORD             		= "c_password";
	public static final String 	SETUP                		= "c_setup";
	public static final String 	LOCAL_PSW           		= "c_local_psw";
	public static final String 	OLD_PSW             		= "c_old_psw";
	public static final String 	EMAIL                		= "c_email";
	public static final String 	FTP_URL              		= "c_ftp_url";
	public static final String 	FTP_UID              		= "c_ftp_uid";
	public static final String 	FTP_PASSWORD         		= "c_ftp_password";
	public static final String 	FAV_FLAG               		= "c_fav_flag";
	/**
	 * Written by updateSyncDate as a yyyy-MM-dd string.
	 */
	public static final String 	LAST_SYNC            		= "d_last_sync";
	public static final String 	FIRM_NAME              		= "c_firm_name";
	public static final String 	FIRM_ADDRESS      		  	= "c_firm_address";
	/**
	 * Stored as INTEGER, so a pin code with a leading zero keeps its value but loses the zero when
	 * read back as a string.
	 */
	public static final String 	FIRM_PIN      		  		= "n_firm_pin";
	public static final String 	FIRM_PHONE            		= "c_firm_phone";
	public static final String 	FIRM_GST_NO            		= "c_firm_gst_no";
	
	/*============ user_info fields ============*/
	public static final String 	ADMIN_PSW        	   		= "c_admin_psw";
	public static final String 	USER_CODE              		= "c_user_code";
	public static final String 	USER_TYPE              		= "c_user_type";
	public static final String 	SERVICE_ID           		= "c_service_id";
	/**
	 * The constant name differs from the column it stands for, so searching stored SQL for the
	 * column string will not find this name.
	 */
	public static final String 	VISIBLE_STATUS         		= "n_stock_visibility";
	public static final String 	SMAN_SELECTION         		= "n_sman_selection";
	public static final String 	LOCK_DAYS              		= "n_lock_days";
	public static final String 	WIPE_DAYS              		= "n_wipe_days";
	public static final String 	LAST_IMPORT            		= "d_last_import";
	public static final String 	LAST_EXPORT           	 	= "d_last_export";
	public static final String 	LAST_LOGIN           		= "d_last_login";
	public static final String 	NEW_ITEM_DAYS           	= "n_new_item_days";
	public static final String 	ORDER_EXPIRY           	 	= "n_order_expiry";
	public static final String 	SHOW_CREDIT_NOTE         	= "n_show_credit";
	public static final String 	SHOW_SCHEME_MST          	= "n_show_scheme_mst";
	public static final String 	MULTI_REG             	 	= "n_multi_reg";
	public static final String 	ALLOW_SCHEME            	= "n_allow_scheme";
	public static final String 	SALES_RETURN_SUMMARY    	= "n_sale_return_summary";
	public static final String 	MAX_BILL_CHECK          	= "n_max_bill_check";
	public static final String 	DISC_EDIT             	 	= "n_disc_edit";
	public static final String 	SCH_EDIT              	 	= "n_sch_edit";
	public static final String 	RATE_EDIT              	 	= "n_rate_edit";
	public static final String 	RATE_EDIT_PERC          	= "n_rate_edit_per";
	public static final String 	ALLOW_CRNT_DOWNLOAD			= "n_allow_crnt_download";
	public static final String 	ALLOW_CRNT_SETTLE			= "n_allow_crnt_settle";
	public static final String 	ALLOW_REC					= "n_allow_rec";
	public static final String 	ALLOW_DISC					= "n_allow_disc";
	public static final String 	ALLOW_REV_DISC				= "n_allow_rev_disc";
	public static final String 	REC_SMS					    = "n_rec_sms";
	public static final String 	ALLOW_ADV					= "n_allow_advance";
	public static final String 	PRINT_REC					= "n_print_rec";
	public static final String 	ALLOW_ZERO_AMT_REC			= "n_allow_zero_amt_rec";
	public static final String 	GEO_PROMPT             		= "n_geo_prompt";
	public static final String 	GEO_PRFRD_SRC          		= "n_geo_prefrd_src";
	public static final String 	ITEM_DISC_COLOR_FLAG   		= "n_item_disc_color_flag";
	public static final String 	MIN_DISC               		= "n_min_disc";
	public static final String 	SHOW_MARGIN              	= "n_show_margin";
	public static final String 	SHOW_ORDER_VALUE           	= "n_show_order_value";
	public static final String 	REF_FLAG		           	= "n_ref_flag";

	/*============ shared fields ============*/
	public static final String 	APPROVE                	 	= "n_approve";
	/**
	 * CUST_CODE and CHEM_CODE both hold a customer code, but in different tables: the receipt and
	 * order tables use CHEM_CODE, while bills, cheques, favourites and the rate masters use
	 * CUST_CODE.
	 */
	public static final String 	CUST_CODE		  			= "c_cust_code";
	public static final String 	SHIP_CODE             		= "c_ship_code";
	public static final String 	USER_NAME             		= "c_user_name";
	public static final String 	APP_NAME              		= "c_app_name";
	public static final String 	COUNT                 		= "n_count";
	public static final String 	IMEI                  		= "c_imei";
	/**
	 * Firm code appears in nearly every table and in most primary keys, so the same item or
	 * customer code can exist once per firm. deleteMasters filters on it, and it is present in all
	 * eleven tables that method clears.
	 */
	public static final String 	FIRM_CODE	          		= "c_firm_code";
	
	/*============ chem_mst fields ============*/
	public static final String 	ADDRESS1		 			= "c_addr_1";
	public static final String 	ADDRESS2		 			= "c_addr_2";
	public static final String 	ADDRESS3		 			= "c_addr_3";
	public static final String 	AREA_CODE		   			= "c_area_code";
	public static final String 	AREA_NAME		   			= "c_area_name";
	public static final String 	SMAN_CODE		   			= "c_sman_code";
	public static final String 	ROUTE_CODE		   			= "c_route_code";
	public static final String 	LOCK              			= "n_lock";
	public static final String 	VISIT_ORDER	      			= "c_visit_order";
	public static final String 	TARGET		      			= "n_target";
	public static final String 	CREDIT_DAYS	      			= "n_credit_days";
	public static final String 	DISC_PERC		  			= "n_disc_perc";
	public static final String 	PHONE		      			= "c_phone";
	public static final String 	PHONE_2		      			= "c_phone_2";
	public static final String 	MOBILE_NO	      			= "c_mobile";
	public static final String 	MOBILE_USED	      			= "c_mob_used_by";
	public static final String 	MAX_BILL_AMT      			= "n_max_bill_amt";
	public static final String 	MAX_ITEMS	      			= "n_max_items";
	public static final String 	LOCK_ON_BILLS      			= "n_lock_on_bills";
	public static final String 	AUTO_LOCK	      			= "n_auto_lock";
	public static final String 	DEBIT_DAYS	      			= "n_debit_days";
	public static final String 	DL_NO_1   					= "c_dl_no_1";
	public static final String 	DL_NO_2   					= "c_dl_no_2";
	public static final String 	DL_DATE   					= "d_dl_date";
	public static final String 	REG_CODE   					= "c_reg_code";
	public static final String 	TAX_CODE   					= "c_tax_code";
	public static final String 	BANK_CODE					= "c_bank_code";
	public static final String 	BANK_BRANCH					= "c_bank_branch";
	public static final String 	BANK_ACC_NO					= "c_bank_act_number";
	public static final String 	BANK_MICR_CODE				= "c_micr_code";
	
	public static final String 	EMAILID	     			 	= "c_email_id";
	public static final String 	TIN_NO	     			 	= "c_st_no";
	
	public static final String 	MESSAGE		      			= "c_message";
	public static final String 	CREATED_DATE      			= "d_created";
	public static final String 	DEF_DATE	      			= "d_def_date";
	public static final String 	STATUS 		      			= "c_status";
	/**
	 * Sent as the string form of an int by insertOrder, and stored with INTEGER affinity, so
	 * numeric text is kept as a number.
	 */
	public static final String 	SERVER_STATUS      			= "n_server_status";
	/**
	 * SQLite column names are case-insensitive, so the mixed case here does not matter for
	 * queries, but the exact spelling does.
	 */
	public static final String 	ORDER_DATE 		  			= "d_orderDate";
	public static final String 	ORDER_TIME		  			= "d_orderTime";
	public static final String 	CODE			  			= "c_code";
	public static final String 	NAME			  			= "c_name";
	public static final String 	CITY			  			= "c_city";
	public static final String 	ORDER_QTY		  			= "n_orderQty";
	public static final String 	ORDER_VALUE				  	= "n_orderValue";
	/**
	 * ORDER_NO and TEMP_ORDER_NO are separate columns. The temp number is the local key used by
	 * every order method, while ORDER_NO is nullable and never written by the insert paths shown.
	 */
	public static final String 	ORDER_NO		  			= "n_orderNo";	
	public static final String 	TEMP_ORDER_NO	  			= "n_temp_orderNo";	
	public static final String 	LAT			  				= "c_lat";
	public static final String 	LNG			  				= "c_lng";
	public static final String 	GEO_SRC		  				= "n_geo_src";
	/*============ MONTHLY SEARCH fields ============*/
	public static final String 	CUR_MON_SAL		  			= "n_cur_mon_sal";
	public static final String 	CUR_MON_RET		  			= "n_cur_mon_ret";
	public static final String 	PREV_MON_SAL	  			= "n_prev_mon_sal";
	public static final String 	PREV_MON_RET      			= "n_prev_mon_ret";
	public static final String 	CUR_MON_TRG		  			= "n_cur_mon_trg";
	public static final String 	PREV_MON_TRG	  			= "n_prev_mon_trg";
	public static final String 	YDAY_TRG		  			= "n_yday_trg";
	public static final String 	TODAY_TRG		  			= "n_today_trg";
	public static final String 	TMRW_TRG		  			= "n_tmrw_trg";

	public static final String 	CUST_STATUS		  			= "c_cust_status";
	public static final String 	CUST_CAT_CODE		  		= "c_cust_cat_code";
	/*================ item_mst fields =============*/
	public static final String 	DPCO		  				= "n_DPCO";
	public static final String 	STOCK_LDATE   				= "d_stock_ldate";
	public static final String 	CONTENT_LDATE   			= "d_content_ldate";
	public static final String 	MFAC_LDATE   				= "d_mfac_ldate";
	public static final String 	MFAC_NAME   				= "c_mfac_name";
	public static final String 	MFAC_NAME_SHORT				= "c_mfac_name_short";
	public static final String 	CHEM_CODE		   			= "c_chem_code";
	public static final String 	PACK		      			= "c_pack";
	public static final String 	MFAC_CODE	      			= "c_mfac_code";
	public static final String 	ITEM_CONTENT_CODE 			= "c_item_content_code";
	public static final String 	ITEM_CONTENT 			   	= "c_item_content";
	public static final String 	ITEM_CONTENT_SHORT 			= "c_item_content_short";
	public static final String 	MRP		          			= "n_mrp";
	public static final String 	SALE_RATE					= "n_sale_rate";
	public static final String 	SCHEME		      			= "c_scheme";
	public static final String 	ITEM_QTY		  				= "n_qty";	
	/**
	 * ITEM_QTY and QTY both name n_qty, and DATE, BILL_DATE and D_DATE all name d_date. A table
	 * using one of these constants can be read through any of its aliases.
	 */
	public static final String 	QTY			  				= "n_qty";	
	public static final String 	MIN_STOCK		  			= "n_min_stock";
	public static final String 	AVG_STOCK		  			= "n_avg_stock";
	public static final String  DATE			  				= "d_date";
	public static final String 	INCL		      			= "n_incl";
	public static final String 	TAX		          			= "n_tax";
	public static final String  CONTROLLED_PROD				= "n_controlled_product";
	public static final String 	QTY_PER_BOX		  			= "n_qty_per_box";
	public static final String 	RET_MARGIN		  			= "n_ret_margin";
	public static final String 	MIN_SALE_QTY	  			= "n_min_sale_qty";
	public static final String 	MAX_SALE_QTY	  			= "n_max_sale_qty";
	public static final String 	STK_POS			   			= "n_stk_pos";
	public static final String 	SHORT_SUPPLY		  		= "n_short_supply";
	public static final String 	ITEM_CAT		  			= "c_item_cat";
	public static final String 	PACK_TYPE		   			= "c_pack_type";
	public static final String 	STORAGE			   			= "c_storage";
	public static final String 	STK_AVL			   			= "n_stkavl";
	public static final String 	CASE_QTY		   			= "n_case_qty";
	public static final String 	NOTE			   			= "c_note";
	public static final String 	IMG_LINK		   			= "c_image_link";
	public static final String 	DISC_RATE					= "n_disc_rate";
	public static final String 	MAX_DISC		   			= "n_max_disc";
	
	public static final String 	ITEM_CODE		   			= "c_item_code";
	/**
	 * Added to chem_mst at schema step 25 and returned as a column by getCustList, so a fresh
	 * table and an upgraded one both carry it.
	 */
	public static final String 	MULTI_SEARCH				= "c_multi_search";

	/*================= scheme_mst fields =============*/
	public static final String 	SCH_CAT_CODE	           	= "c_sch_cat_code";
	public static final String 	TYPE		           		= "n_type";

	/*================= order_items fields =============*/
	public static final String 	ITEM_ROW		           	= "n_item_row";
	public static final String 	SCHEME_FLAG		           	= "n_schflag";
	public static final String 	SCHEME_QTY		           	= "n_sch_qty";
	public static final String 	DISC_PER		           	= "n_disc_per";
	public static final String 	ORIGINAL_RATE		       	= "n_original_rate";
	public static final String 	RATE		               	= "n_rate";
	public static final String 	DISC_FLAG		           	= "n_disc_flag";
	public static final String 	RATE_FLAG		           	= "n_rate_flag";

	/*================= pending_bills fields =============*/
	public static final String 	INV_NO		           	 	= "n_inv_no";
	public static final String 	INV_TOTAL	           	 	= "n_inv_total";
	public static final String 	INV_DATE	           	 	= "d_inv_date";
	public static final String 	BALANCE		           	 	= "n_bal";
	public static final String 	BILL_NO		           	 	= "n_bill_no";
	public static final String 	BILL_DATE	           	 	= "d_date";
	public static final String 	AMOUNT		           	 	= "n_total_amt";
	public static final String 	CHEQ_NO		           	 	= "c_chq_no";
	public static final String 	DUE_DATE	           	 	= "d_due_date";
	public static final String 	CHEQ_DATE	           	 	= "d_cheq_date";
	public static final String 	YEAR		           	 	= "c_year";
	public static final String 	FLAG		               	= "n_flag";
	public static final String 	DISC_ON			           	= "n_disc_on";
	public static final String 	DISC_AMT         	   	 	= "n_disc_amt";
	public static final String 	PREFIX         	   		 	= "c_prefix";
	public static final String 	CREDIT_LIMIT		       	= "n_credit_limit";
	public static final String 	ADJ_TYPE              	 	= "n_adj_type";
	public static final String 	ADJ_AFTER              	 	= "n_adj_after";
	public static final String 	REC_DISC_ON              	= "n_rec_disc_on";
	public static final String 	FIX_DISCOUNT             	= "n_fix_discount";
	public static final String 	TOT_SCH_DISCOUNT	 	 	= "n_tot_sch_disc";
	
	/*================= chem_rec / chem_rec_det fields=================*/
	public static final String 	REC_INV_DATE         	   	= "d_inv_date";
	public static final String 	REC_DET_TOTAL         	   	= "n_total";
	public static final String 	SETTLE_AMOUNT         	   	= "n_settle_amount";
	public static final String 	REC_DET_AMOUNT         	   	= "n_rec_amount";
	public static final String 	REC_DAYS         	   		= "n_days";
	public static final String 	REC_DET_DISC_PER         	= "n_disc_perc";
	public static final String 	N_DOWNLOAD_STATUS         	= "n_download_status";

	/*================= other tables =================*/
	public static final String 	LAST_PURCHASE         	   	= "d_last_pur";
	public static final String 	NH_CODE         	   		= "c_nh_code";
	public static final String 	MULTI_FIRM_CODE         	= "c_multi_firm_code";
	public static final String 	FIRM_NO         	   		= "n_firm_no";
	public static final String 	SPECIAL_RATE         	   	= "n_special_rate";
	public static final String 	REF_NO         	   			= "c_ref_no";

	/*================= stock fields =================*/
	public static final String 	OLD_STOCK         	   		= "c_old_stock";
	public static final String 	NEW_STOCK         	   		= "c_new_stock";
	public static final String 	STOCK_REQUEST         	   	= "c_stock_request";
	public static final String 	CUST_IMAGE         	   	= "c_cust_img";
	public static final String 	STOCK_MST_BYTE         	   	= "c_stock_mst_byte";
	public static final String 	STOCK_REG         	   		= "c_stock_reg";
	public static final String 	STOCK_ACC         	   		= "c_stock_acc";
	
	/**
	 * Writable database handle, set by openDatabase. Every read, write and transaction call goes
	 * through it.
	 */
	private SQLiteDatabase mdb;
	/**
	 * Helper that owns the file. openDatabase replaces it on each call, and isOpen reads it.
	 */
	private DatabaseHelper mdbHelper;
	/**
	 * Kept for creating the helper and for the order backup call after a save.
	 */
	private Context ctx;

	/* ================= Database information =============== */
	public static final String DATABASE_NAME = "LiveOrderDB";
	/**
	 * When a device's stored version is below this value, the helper calls onUpgrade on the next
	 * open. A schema change therefore needs both a new "if(oldVersion < N)" block there and a
	 * matching edit to the CREATE string, so fresh installs and upgraded ones end up with the same
	 * columns.
	 */
	private static final int DATABASE_VERSION = 29;
	
	/*======================== Create table area_mst ======================*/
	public static final String CREATE_AREA_MST = "CREATE TABLE " + TBL_AREA_MASTER + "("
			+ CODE + " VARCHAR(10) NOT NULL, " + NAME + " VARCHAR(50) NOT NULL," 
			+ FIRM_CODE + " VARCHAR(6) NOT NULL, "
			+ "PRIMARY KEY("+ CODE +", "+ FIRM_CODE +"))";

	/*======================== Create table bank_mst ======================*/
	public static final String CREATE_BANK_MST = "CREATE TABLE " + TBL_BANK_MASTER + "("
			+ CODE + " VARCHAR(10) NOT NULL, " + NAME + " VARCHAR(50) NOT NULL," 
			+ FIRM_CODE + " VARCHAR(6) NOT NULL, "
			+ "PRIMARY KEY("+ CODE +", "+ FIRM_CODE +"))";

	/*======================== Create table chem_mst ======================*/
	public static final String CREATE_CHEM_MST = "CREATE TABLE " + TBL_CHEM_MASTER + "("
			+ CODE + " VARCHAR(6) NOT NULL, " + NAME + " VARCHAR(80) NOT NULL, " 
			+ ADDRESS1 + " VARCHAR(40), " + ADDRESS2 + " VARCHAR(40), " + ADDRESS3 + " VARCHAR(40), "
			+ CITY + " VARCHAR(50), " + SMAN_CODE + " VARCHAR(6), " 
			+ ROUTE_CODE + " VARCHAR(6), " + AREA_CODE + " VARCHAR(6), " + LOCK +" INTEGER, " 
			+ VISIT_ORDER + " VARCHAR(10), " + TARGET + " INTEGER, "
			+ DISC_PERC + " INTEGER, "+ CREDIT_DAYS +" INTEGER, "+ MESSAGE +" VARCHAR(100), "
			+ PHONE + " VARCHAR(50), " 
			+ CUR_MON_SAL + " INTEGER, " + CUR_MON_RET + " INTEGER, " 
			+ PREV_MON_SAL + " INTEGER, "
			+ PREV_MON_RET + " INTEGER, " + CUR_MON_TRG + " INTEGER, "
			+ PREV_MON_TRG + " INTEGER, "
			+ YDAY_TRG + " INTEGER, " + TODAY_TRG + " INTEGER, "
			+ TMRW_TRG + " INTEGER, "
			+ CREATED_DATE + " DATE, " 
			+ MAX_BILL_AMT + " INTEGER, "+ MAX_ITEMS +" INTEGER, "
			+ LOCK_ON_BILLS + " INTEGER, " + AUTO_LOCK + " INTEGER, "
			+ DEBIT_DAYS + " INTEGER, " 
			+ CUST_STATUS + " VARCHAR(2), " + CREDIT_LIMIT + " INTEGER, "
			+ DL_NO_1 + " VARCHAR(25), " + DL_NO_2 + " VARCHAR(25), "
			+ REG_CODE + " VARCHAR(6), " + TAX_CODE + " VARCHAR(6), " 
			+ CUST_CAT_CODE + " VARCHAR(1), "
			+ D_LDATE + " DATE, " + FIRM_CODE + " VARCHAR(10) NOT NULL, "
			+ DL_DATE + " DATE, "+ PHONE_2 +" VARCHAR(20), "+ MOBILE_NO +" VARCHAR(20), "+ MOBILE_USED +" VARCHAR(40), "
			+ EMAILID +" VARCHAR(200), "+ TIN_NO +" VARCHAR(30), "
			+ BANK_CODE +" VARCHAR(6), "+ BANK_BRANCH +" VARCHAR(30), "+ BANK_ACC_NO +" VARCHAR(40), "+ BANK_MICR_CODE +" VARCHAR(15), "+ MULTI_SEARCH +" VARCHAR(300), "
			+ "PRIMARY KEY("+ CODE +", "+ FIRM_CODE +"))";
	
	/*======================== Create table sales ======================*/
	public static final String CREATE_SALES = "CREATE TABLE " + TBL_SALES + "("
			+ CODE + " VARCHAR(10) NOT NULL, " + CUR_MON_SAL + " INTEGER, "
			+ CUR_MON_RET + " INTEGER, " + PREV_MON_SAL + " INTEGER, "
			+ PREV_MON_RET + " INTEGER, " + DEF_DATE + " DATE, "
			+ FIRM_CODE + " VARCHAR(6))";
	
	/*======================== Create table scheme_mst ======================*/
	public static final String CREATE_SCHEME_MST = "CREATE TABLE " + TBL_SCHEME_MST + "("
			+ CODE + " VARCHAR(6) NOT NULL, " + SCHEME + " VARCHAR(30), "+ SCH_CAT_CODE+" VARCHAR(6) NOT NULL, "
			+ TYPE + " INTEGER, " 
			+ FIRM_CODE + " VARCHAR(10) NOT NULL, "
			+ "PRIMARY KEY("+ CODE +", "+ FIRM_CODE +", "+ SCH_CAT_CODE +"))";
	
	/*======================== Create table pending_bills ======================*/	
	public static final String CREATE_PENDING_BILLS = "CREATE TABLE " + TBL_PENDING_BILLS + "("
			+ PREFIX + " VARCHAR(10), " + BILL_NO + " INTEGER, " + CUST_CODE + " VARCHAR(10), "
			+ AMOUNT + " INTEGER, " + BALANCE + " INTEGER, "
			+ DATE + " DATE NOT NULL, " + DISC_PERC + " INTEGER, "	+DISC_AMT + " INTEGER, "
			+ CHEQ_NO + " VARCHAR(20), " + DUE_DATE + " DATE, " 
			+ YEAR	+ " VARCHAR(10), " + FIRM_CODE + " VARCHAR(6), "
			+ ADJ_TYPE		+ " INTEGER, "	+ ADJ_AFTER	+ " INTEGER, "
			+ REC_DISC_ON	+ " INTEGER, "	+ FIX_DISCOUNT + " INTEGER, "	+ TOT_SCH_DISCOUNT	+ " INTEGER, "
			+ "PRIMARY KEY("+ PREFIX +", "+ BILL_NO +", "+ CUST_CODE +", "+ FIRM_CODE +", "+ YEAR +"))";

	/*======================== Create table pending_cheq ======================*/	
	public static final String CREATE_PENDING_CHEQ = "CREATE TABLE " + TBL_PENDING_CHEQ + "("
			+ PREFIX + " VARCHAR(10) NOT NULL, " + BILL_NO + " INTEGER, " + CUST_CODE + " VARCHAR(10), "
			+ BILL_DATE + " DATE, " + CHEQ_DATE + " DATE, " + CHEQ_NO + " VARCHAR(50), "
			+ AMOUNT + " INTEGER, " + YEAR + " VARCHAR(10), " + FIRM_CODE + " VARCHAR(6), "
			+ "PRIMARY KEY("+ PREFIX +", "+ BILL_NO +", "+ CUST_CODE +", "+ FIRM_CODE +", "+ YEAR +"))";

	/*======================== Create table lost order ======================*/
	public static final String CREATE_LOST_ORDER = "CREATE TABLE " + TBL_LOST_ORDER + "("
			+ CHEM_CODE + " VARCHAR(10) NOT NULL, " + INV_NO + " INTEGER NOT NULL," 
			+ CODE + " INTEGER NOT NULL," + ITEM_QTY + " INTEGER," 
			+ INV_TOTAL + " INTEGER," + INV_DATE + " DATE," 
			+ TEMP_ORDER_NO + " INTEGER," + FIRM_CODE + " VARCHAR(6))";
	
	/*======================== Create table ship_det ======================*/	
	public static final String CREATE_SHIP_DET = "CREATE TABLE " + TBL_SHIP_DETAILS + "("
			+ CODE + " VARCHAR(6) NOT NULL, " + SHIP_CODE + " VARCHAR(6) NOT NULL, "
			+ NAME + " VARCHAR(80) NOT NULL, " + ADDRESS1 + " VARCHAR(40), "
			+ ADDRESS2 + " VARCHAR(40), " + ADDRESS3 + " VARCHAR(40), " 
			+ CITY + " VARCHAR(50), " + SMAN_CODE + " VARCHAR(6), " 
			+ ROUTE_CODE + " VARCHAR(6), " + AREA_CODE + " VARCHAR(6), " + LOCK + " INTEGER, "
			+ VISIT_ORDER + " VARCHAR(10), " + TARGET + " INTEGER, " 
			+ DISC_PERC + " INTEGER, " + CREDIT_DAYS + " INTEGER, " 
			+ MESSAGE + " VARCHAR(100), " + PHONE + " VARCHAR(50), " 
			+ CUR_MON_SAL + " INTEGER, " + CUR_MON_RET + " INTEGER, " 
			+ PREV_MON_SAL + " INTEGER, " + PREV_MON_RET + " INTEGER, " 
			+ CUR_MON_TRG + " INTEGER, " + PREV_MON_TRG + " INTEGER, " 
			+ YDAY_TRG + " INTEGER, " + TODAY_TRG + " INTEGER, "
			+ TMRW_TRG + " INTEGER, " + CREATED_DATE + " DATE, " 
			+ MAX_BILL_AMT + " INTEGER, " + MAX_ITEMS + " INTEGER, "
			+ LOCK_ON_BILLS + " INTEGER, " + AUTO_LOCK + " INTEGER, " 
			+ DEBIT_DAYS + " INTEGER, " 
			+ CUST_STATUS + " VARCHAR(2), " + CREDIT_LIMIT + " INTEGER, "
			+ DL_NO_1 + " VARCHAR(25), " + DL_NO_2 + " VARCHAR(25), " 
			+ REG_CODE + " VARCHAR(6), " + TAX_CODE + " VARCHAR(6), " 
			+ CUST_CAT_CODE + " VARCHAR(1), " + D_LDATE + " DATE, " 
			+ FIRM_CODE + " VARCHAR(10) NOT NULL, "
			+ "PRIMARY KEY("+ CODE +", "+ SHIP_CODE +", "+ FIRM_CODE +"))";
	
	/*======================== Create table nh_map ======================*/
	public static final String CREATE_NH_MAP = "CREATE TABLE " + TBL_NH_MAP + "("
			+ CUST_CODE + " VARCHAR(10) NOT NULL, " + NH_CODE + " VARCHAR(10) NOT NULL,"
			+ FIRM_CODE + " VARCHAR(6) NOT NULL"+")";

	/*======================== Create table sman_map ======================*/
	public static final String CREATE_SMAN_MAP = "CREATE TABLE " + TBL_SMAN_MAP + "("
			+ USER_CODE + " VARCHAR(10) NOT NULL, " + SMAN_CODE + " VARCHAR(10) NOT NULL," + NAME + " VARCHAR(50),"
			+ FIRM_CODE + " VARCHAR(6) NOT NULL, "+ "PRIMARY KEY("+ SMAN_CODE +", "+ FIRM_CODE +"))";
	
	/*======================== Create table item_mst ======================*/
	public static final String CREATE_ITEM_MST = "CREATE TABLE " + TBL_ITEM_MASTER + "("
			+ CODE + " VARCHAR(6) NOT NULL, " + NAME + " VARCHAR(200) NOT NULL, "
			+ PACK + " VARCHAR(50), " + MFAC_CODE + " VARCHAR(6), " 
			+ MFAC_NAME + " VARCHAR(100), " + MFAC_NAME_SHORT + " VARCHAR(100), " 
			+ ITEM_CONTENT_CODE + " VARCHAR(20), " + ITEM_CONTENT + " VARCHAR(200) , " + ITEM_CONTENT_SHORT + " VARCHAR(100) , "
			+ MRP + " INTEGER, " + SALE_RATE + " INTEGER, "
			+ SCHEME + " VARCHAR(40), "	+ ITEM_QTY + " INTEGER, " + MIN_STOCK + " INTEGER, " + AVG_STOCK + " INTEGER, " 
			+ DATE + " DATE , " + LOCK + " INTEGER, "
			+ INCL + " INTEGER, " + TAX + " INTEGER, " + CONTROLLED_PROD + " INTEGER, " 
			+ QTY_PER_BOX + " INTEGER, " 
			+ RET_MARGIN + " INTEGER, " + MIN_SALE_QTY + " INTEGER, " + MAX_SALE_QTY + " INTEGER, " + STK_POS + " INTEGER, "
			+ SHORT_SUPPLY + " INTEGER, " 
			+ ITEM_CAT + " VARCHAR(20), " + PACK_TYPE + " VARCHAR(20) , " + STORAGE + " VARCHAR(20), " + STK_AVL +" INTEGER, "
			+ CASE_QTY + " INTEGER, "
			+ NOTE + " VARCHAR(100), " + IMG_LINK + " VARCHAR(500), "
			+ DISC_RATE + " INTEGER, " + MAX_DISC + " INTEGER, "
			+ D_LDATE + " DATE, " + STOCK_LDATE + " DATETIME, " + CONTENT_LDATE + " DATETIME, " + MFAC_LDATE + " DATETIME, "
			+ FIRM_CODE + " VARCHAR(10) NOT NULL, "+ DPCO + " INTEGER, "
			+ "PRIMARY KEY("+ CODE +", "+ FIRM_CODE +"))";
	
	/**
	 * The temp order number is an INTEGER PRIMARY KEY, so it aliases the rowid. insertOrder always
	 * supplies it explicitly rather than letting SQLite assign one. APPROVE defaults to 1 and
	 * GEO_SRC to 0 when an insert omits them, and the order inserts never send APPROVE or
	 * ORDER_NO.
	 */
	public static final String CREATE_ORDERS = "CREATE TABLE " + TBL_ORDERS + "("
			+ TEMP_ORDER_NO + " INTEGER NOT NULL PRIMARY KEY, "+ ORDER_NO + " INTEGER, "
			+ CHEM_CODE + " VARCHAR(10) NOT NULL, " + SHIP_CODE + " VARCHAR(10), "
			+ FIRM_CODE + " VARCHAR(6) NOT NULL, " + SMAN_CODE + " VARCHAR(10) NOT NULL, "
			+ ORDER_DATE + " DATE NOT NULL, " + ORDER_TIME + " VARCHAR(15) NOT NULL, "
			+ STATUS + " VARCHAR(30) NOT NULL, " + SERVER_STATUS + " INTEGER NOT NULL, "
			+ ORDER_VALUE + " INTEGER NOT NULL, " + ORDER_QTY + " INTEGER NOT NULL, "
			+ APPROVE + " INTEGER DEFAULT 1, " + LAT + " VARCHAR(20) NULL, " + LNG + " VARCHAR(20) NULL, " 
			+ GEO_SRC + " INTEGER DEFAULT 0, " + REMARK + " VARCHAR(100) " 
			+")";	
	
	/**
	 * The primary key is the pair of temp order number and item row, so row numbers must be unique
	 * within an order. A duplicate row number makes insertRow return -1, and insertOrder then
	 * rolls back the whole save. The REFERENCES clause ties each line to an orders header, which
	 * is why insertOrder writes the header before its items.
	 */
	public static final String CREATE_ORDER_DETAILS = "CREATE TABLE " + TBL_ORDER_ITEMS + "("
			+ TEMP_ORDER_NO + " INTEGER NOT NULL REFERENCES " + TBL_ORDERS + "(" + TEMP_ORDER_NO + "), "
			+ ORDER_NO + " INTEGER, " 
			+ ITEM_ROW + " INTEGER NOT NULL, " + CODE + " VARCHAR(10) NOT NULL, " + ITEM_QTY + " INTEGER NOT NULL, " 
			+ SCHEME_FLAG + " INTEGER NOT NULL, " + SCHEME_QTY + " INTEGER NOT NULL, " + DISC_PER + " INTEGER NOT NULL, "
			+ ORIGINAL_RATE + " INTEGER NOT NULL, " + RATE + " INTEGER NOT NULL, " 
			+ DISC_FLAG + " INTEGER NOT NULL, " + RATE_FLAG + " INTEGER NOT NULL, " 
			+ FIRM_CODE + " VARCHAR(6) NOT NULL, " 
			+ "PRIMARY KEY("+ TEMP_ORDER_NO +", "+ ITEM_ROW +")"
			+")";
	
	/**
	 * Keyed by firm, customer and item, so there is at most one favourite row per customer and
	 * item within a firm. The count, quantity and last purchase date are all nullable.
	 */
	public static final String CREATE_FAV_ITEM = "CREATE TABLE " + TBL_FAVOURITE_ITEM + "("
			+ CUST_CODE + " VARCHAR(10) NOT NULL, " + CODE + " VARCHAR(10) NOT NULL, " 
			+ COUNT + " INTEGER , " + ITEM_QTY + " INTEGER, "
			+ LAST_PURCHASE + " DATE, " + FIRM_CODE + " VARCHAR(6) NOT NULL, " 
			+ "PRIMARY KEY("+ FIRM_CODE + "," + CUST_CODE + "," + CODE + "))";
	
	
	/**
	 * n_temp_srno is the local receipt key. n_srno is nullable and separate from it. Most columns
	 * are written as literal names rather than constants, so only LAT, LNG, CHEQ_NO, the bank
	 * columns, REC_DET_TOTAL, REMARK, GEO_SRC and N_DOWNLOAD_STATUS can be referenced through this
	 * class. The string already contains N_DOWNLOAD_STATUS, which is why onUpgrade skips step 20
	 * after rebuilding this table.
	 */
	public static final String CREATE_CHEM_REC = "CREATE TABLE " + TBL_CHEM_REC + "("
			+ "n_temp_srno INTEGER NOT NULL PRIMARY KEY, " 
			+ "n_srno INTEGER NULL, " + CHEM_CODE + " VARCHAR(10) NOT NULL, " 
			+ FIRM_CODE + " VARCHAR(6) NOT NULL, " + SMAN_CODE + " VARCHAR(10) NOT NULL, "
			+ "n_ref_no INTEGER NULL DEFAULT 0, d_entryDate DATETIME NOT NULL, " 
			+ "d_rec_date DATE NOT NULL, c_debit_act_code VARCHAR(6) NOT NULL, " 
			+ "d_chq_dt DATE NULL, " + CHEQ_NO + " VARCHAR(12) NULL, " 
			+ "n_out_station INTEGER NULL, c_bank_no_cust VARCHAR(6) NULL, " 
			+ BANK_BRANCH + " VARCHAR(30) NULL, " + BANK_MICR_CODE + " VARCHAR(15) NULL, " 
			+ "n_discount_amt INTEGER NULL, n_reverse_disc INTEGER NULL, "
			+ "n_other_charge INTEGER NULL, " 
			+ "n_reverse_other_charge INTEGER NULL, " + REC_DET_TOTAL + " INTEGER NULL, "
			+ "n_chq_amount INTEGER NULL, n_advance INTEGER NULL, "
			+ REMARK + " VARCHAR(50) NULL, n_status INTEGER NOT NULL, "
			+ "n_crnt_no INTEGER, n_crnt_amt INTEGER, " 
			+ "n_dbnt_no INTEGER, n_dbnt_amt INTEGER, " 
			+ "n_adv_no INTEGER, n_adv_amt INTEGER,\t "
			+ "n_inv_disc_amt INTEGER, " + LAT + " VARCHAR(20) NULL, " + LNG + " VARCHAR(20) NULL, " 
			+ GEO_SRC + " INTEGER DEFAULT 0,"
			+ N_DOWNLOAD_STATUS + " INTEGER DEFAULT 0)";
	
	/**
	 * Keyed by receipt serial, invoice prefix and invoice number, so each receipt holds one line
	 * per invoice. n_temp_srno matches the receipt header's serial but has no REFERENCES clause,
	 * so no constraint links the two tables. This string already holds the columns that upgrade
	 * steps 23 and 24 add.
	 */
	public static final String CREATE_CHEM_REC_DET = "CREATE TABLE " + TBL_CHEM_REC_DET + "("
			+ "n_temp_srno INTEGER NOT NULL, c_inv_prefix VARCHAR(2) NOT NULL, " 
			+ "n_invoice_no INTEGER NOT NULL, n_os INTEGER NULL, n_amount INTEGER NULL, "
			+ "n_cash_discount INTEGER NULL, n_ocharg_refund INTEGER NULL, " 
			+ "n_disc_refund INTEGER NULL, n_return_amount INTEGER NULL, " 
			+ REC_INV_DATE + " DATE NULL, " + REC_DISC_ON + " INTEGER NULL, " + REC_DET_TOTAL + " INTEGER NULL, " 
			+ SETTLE_AMOUNT + " INTEGER NULL, " + REC_DET_AMOUNT + " INTEGER NULL, "
			+ REC_DAYS + " INTEGER NULL, " + REC_DET_DISC_PER + " INTEGER NULL, "
			+ "PRIMARY KEY(n_temp_srno, c_inv_prefix, n_invoice_no))";
	
	/**
	 * One row per firm code. LAST_SYNC is a DATE column filled by updateSyncDate. The last four
	 * firm columns are also added by upgrade step 29, which declares the GST column as
	 * VARCHAR(15). SQLite does not enforce VARCHAR lengths, so 15 and 20 behave the same.
	 */
	public static final String CREATE_FIRM_MST = "CREATE TABLE " + TBL_FIRM_MASTER + "("
			+ LOGIN_ID + " VARCHAR(10), " 
			+ FIRM_CODE + " VARCHAR(6) PRIMARY KEY NOT NULL, " + PASSWORD + " VARCHAR(10), " 
			+ ADMIN_PSW + " VARCHAR(10), " + USER_NAME + " VARCHAR(50) NOT NULL, "
			+ SERVICE_ID + " VARCHAR(10) NOT NULL, " 
			+ IMEI + " VARCHAR(50) NOT NULL, " + SETUP + " VARCHAR(15), " + DATE + " DATE, "
			+ LAST_SYNC + " DATE, " + LOCAL_PSW + " VARCHAR(10), " + OLD_PSW + " VARCHAR(10), " 
			+ EMAIL + " VARCHAR(50), " + APP_NAME + " VARCHAR(20), "
			+ FAV_FLAG + " VARCHAR(20), " + FTP_URL + " VARCHAR(20), " 
			+ FTP_UID + " VARCHAR(20), " + FTP_PASSWORD + " VARCHAR(20), "+FIRM_NAME + " VARCHAR(100), "
			+FIRM_ADDRESS + " VARCHAR(500), "+FIRM_PIN + " INTEGER, "+FIRM_PHONE + " VARCHAR(20), "+FIRM_GST_NO + " VARCHAR(20)"+")";
	
	/**
	 * One row per user code and firm. Nearly all settings are INTEGER flags or limits, while
	 * LAST_IMPORT and LAST_EXPORT are stored as text, not as dates.
	 */
	public static final String CREATE_USER_INFO = "CREATE TABLE " + TBL_USER_INFO + "("
			+ LOGIN_ID + " VARCHAR(10) NOT NULL, " + PASSWORD + " VARCHAR(10) NOT NULL, " 
			+ CODE + " VARCHAR(10) NOT NULL, " + NAME + " VARCHAR(50) NOT NULL, " 
			+ FIRM_NAME + " VARCHAR(50) NOT NULL, " + VISIBLE_STATUS + " INTEGER, " 
			+ SMAN_SELECTION + " INTEGER, " + LOCK_DAYS + " INTEGER, " + WIPE_DAYS + " INTEGER, "
			+ LAST_IMPORT + " VARCHAR(20), " + LAST_EXPORT + " VARCHAR(20), " 
			+ LAST_LOGIN + " DATE, " + NEW_ITEM_DAYS + " INTEGER, " + ORDER_EXPIRY + " INTEGER, "
			+ SHOW_CREDIT_NOTE + " INTEGER, " + SHOW_SCHEME_MST + " INTEGER, " + MULTI_REG + " INTEGER, " 
			+ ALLOW_SCHEME + " INTEGER, " + SALES_RETURN_SUMMARY	+ " INTEGER, "
			+ MAX_BILL_CHECK + " INTEGER, " + DISC_EDIT + " INTEGER, " + SCH_EDIT	+ " INTEGER, "
			+ RATE_EDIT + " INTEGER, " + RATE_EDIT_PERC + " INTEGER, " + ALLOW_CRNT_DOWNLOAD + " INTEGER, " 
			+ ALLOW_CRNT_SETTLE	+ " INTEGER, " + ALLOW_REC + " INTEGER, "+ALLOW_DISC+" INTEGER, "+ALLOW_REV_DISC+" INTEGER, "
			+ REC_SMS+" INTEGER, "+ALLOW_ADV+" INTEGER, "
			+ PRINT_REC +" INTEGER, "+ALLOW_ZERO_AMT_REC+" INTEGER, "
			+ GEO_PROMPT + " INTEGER, " + GEO_PRFRD_SRC	+ " INTEGER, "
			+ ITEM_DISC_COLOR_FLAG + " INTEGER, " + MIN_DISC + " INTEGER, "
			+ SHOW_MARGIN + " INTEGER, " + SHOW_ORDER_VALUE	+ " INTEGER, " + REF_FLAG + " INTEGER, "
			+ FIRM_CODE + " VARCHAR(6) NOT NULL, "+ "PRIMARY KEY("+ CODE +", "+ FIRM_CODE +"))";

		/**
		 * Has no primary key, so the same firm pair can be stored more than once, and reads return
		 * every copy.
		 */
		public static final String CREATE_MULTI_FIRM_DET = "CREATE TABLE " + TBL_MULTI_FIRM_DET + "("
			+ MULTI_FIRM_CODE + " VARCHAR(6) NOT NULL, " 
			+ FIRM_CODE + " VARCHAR(6) NOT NULL," + FIRM_NO	+ " INTEGER NOT NULL"+")";
		
		/**
		 * Holds at most one special rate per customer and item within a firm, with the date it
		 * applies from.
		 */
		public static final String CREATE_SPECIAL_RATE_MST = "CREATE TABLE " + TBL_SPECIAL_RATE_MST + "("
		+ CUST_CODE + " VARCHAR(10) NOT NULL, " + ITEM_CODE + " VARCHAR(10) NOT NULL, " 
		+ SPECIAL_RATE + " INTEGER , " + D_DATE	+ " DATE , "+ FIRM_CODE + " VARCHAR(10) NOT NULL, " 
		+ "PRIMARY KEY("+ CUST_CODE +", "+ FIRM_CODE +", "+ ITEM_CODE + "))";
		
		/**
		 * Same shape as the special-rate table, but keyed by customer category instead of customer
		 * code.
		 */
		public static final String CREATE_CUST_CAT_RATE_MST = "CREATE TABLE " + TBL_CUST_CAT_RATE_MST + "("
		+ CUST_CAT_CODE + " VARCHAR(20) NOT NULL, " + ITEM_CODE + " VARCHAR(10) NOT NULL, " 
		+ SPECIAL_RATE + " INTEGER , " + D_DATE	+ " DATE , "+ FIRM_CODE + " VARCHAR(10) NOT NULL, " 
		+ "PRIMARY KEY("+ CUST_CAT_CODE +", "+ FIRM_CODE +", "+ ITEM_CODE + "))";
		
		/**
		 * A single nullable integer column with no key. Duplicates and NULLs are both accepted.
		 */
		public static final String CREATE_REF_DET = "CREATE TABLE " + TBL_REF_DET + "("
		+ REF_NO + " INTEGER "+")";
		
		/*======================== Create table delete_mst ======================*/	
		public static final String CREATE_TBL_DELETE_MST = "CREATE TABLE " + TBL_DELETE_MST + "("
			+ FIRM_CODE + " VARCHAR(6) NOT NULL, " + CODE + " VARCHAR(10) NOT NULL, " 
			+ N_MST_TYPE + " INTEGER, " + C_BATCH + " VARCHAR(20), " + C_CATEGORY_CODE + " VARCHAR(20), " 
			+ C_BR_CODE + " VARCHAR(20), " + N_DELETE + " INTEGER, "+ C_USER + " VARCHAR(20), "
			+ D_LDATE + " DATETIME, " + C_REMARK + " VARCHAR(20), " + D_DATE + " DATETIME "+")";

		/*======================== Create table stock ======================*/	
		public static final String CREATE_STOCK = "CREATE TABLE " + TBL_ORDERS + "("
			+ OLD_STOCK + " VARCHAR(300), " + NEW_STOCK + " VARCHAR(300), " 
			+ STOCK_REQUEST + " VARCHAR(300), " + CUST_IMAGE + " VARCHAR(300), " 
			+ STOCK_MST_BYTE + " VARCHAR(300), " + STOCK_REG + " VARCHAR(300), " 
			+ STOCK_ACC + " VARCHAR(300) "+")";

	/**
	 * SQLiteOpenHelper runs onCreate when the database file does not exist yet, and onUpgrade when
	 * the stored version is below DATABASE_VERSION. Both run on the first getWritableDatabase
	 * call, inside a transaction the helper opens, so a thrown exception leaves the stored version
	 * unchanged.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// A null factory gives the platform's default cursors. The version passed here decides
			// whether onUpgrade runs.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs before any table exists so that it applies to the statements that follow on
			// this connection.
			db.execSQL("PRAGMA foreign_keys=ON;");
			
			// The orders table is created before the order items table, because the items table's
			// REFERENCES clause names the orders table.
			db.execSQL(CREATE_ITEM_MST);
			// The index name matches the one the upgrade steps drop and recreate, so fresh and
			// upgraded databases share one index on item name.
			db.execSQL("CREATE INDEX idx_item_name ON " + TBL_ITEM_MASTER + "(" + NAME + ")");
			db.execSQL(CREATE_SCHEME_MST);
			db.execSQL(CREATE_CHEM_MST);
			db.execSQL(CREATE_SALES);
			db.execSQL(CREATE_PENDING_BILLS);
			db.execSQL(CREATE_PENDING_CHEQ);
			db.execSQL(CREATE_AREA_MST);
			db.execSQL(CREATE_BANK_MST);
			db.execSQL(CREATE_LOST_ORDER);
			db.execSQL(CREATE_SHIP_DET);
			db.execSQL(CREATE_NH_MAP);
			db.execSQL(CREATE_SMAN_MAP);			
			
			db.execSQL(CREATE_ORDERS);
			db.execSQL(CREATE_ORDER_DETAILS);
			// The temp copies are built by renaming only the table name in the same CREATE string,
			// so they stay column-for-column identical to the main tables. A column added to the
			// main CREATE string appears in both.
			db.execSQL(CREATE_ORDERS.replace(TBL_ORDERS, TBL_ORDERS_TEMP));
			db.execSQL(CREATE_ORDER_DETAILS.replace(TBL_ORDER_ITEMS, TBL_ORDER_ITEMS_TEMP));
			db.execSQL(CREATE_FAV_ITEM);
			
			db.execSQL(CREATE_CHEM_REC);
			db.execSQL(CREATE_CHEM_REC_DET);
									
			db.execSQL(CREATE_FIRM_MST);
			db.execSQL(CREATE_USER_INFO);
			db.execSQL(CREATE_MULTI_FIRM_DET);
			db.execSQL(CREATE_SPECIAL_RATE_MST);
			db.execSQL(CREATE_CUST_CAT_RATE_MST);
			
			db.execSQL(CREATE_REF_DET);
			db.execSQL(CREATE_TBL_DELETE_MST);
			
			// Fresh installs never pass through onUpgrade, so this path must already produce the
			// full current schema.
			Log.v("LocalDatabase onCreate()", "LiveOrderDB Created");
		
		}

		/**
		 * Each block runs only while the stored version is below its target, then raises
		 * oldVersion. A single call therefore walks through every later step in order. For
		 * example, an install at version 5 runs the blocks for 6 up to 29 in one pass. Each step
		 * assumes the schema left by the one before it, so blocks must stay in ascending order,
		 * and new steps go at the end.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v("LocalDatabase onUpgrade()", " oldVersion " + oldVersion);
			
			if(oldVersion < 2){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 2 ");
				
				db.execSQL(CREATE_SCHEME_MST);
				// Raising oldVersion after each block is what lets the next comparison skip steps
				// already applied in this same call.
				oldVersion = 2;
			}
			if(oldVersion < 3){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 3 ");
				// This ALTER has no try, so a failure throws out of onUpgrade. The helper's
				// transaction then rolls back every step, and the next open retries from the old
				// version.
				db.execSQL("ALTER TABLE " + TBL_ORDERS + " ADD COLUMN " + REMARK + " VARCHAR(100)");
				// Dropping an index that does not exist throws, so the catch lets the upgrade
				// continue whether or not this older index name is present.
				try{db.execSQL("DROP INDEX " + "itemmst_name_idx");}catch(Exception e){}
				db.execSQL("CREATE INDEX idx_item_name ON " + TBL_ITEM_MASTER + "(" + NAME + ")");
				oldVersion = 3;
			}
			if(oldVersion < 4){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 4 ");
				try{
					// All three drops share one try, so the first missing index skips the
					// remaining drops. The next step repeats them with one try each.
					db.execSQL("DROP INDEX " + "itemmst_name_idx");
					db.execSQL("DROP INDEX " + "idx_item_name");
					db.execSQL("DROP INDEX " + "item_name_indx");
				}catch(Exception e){}
				// Creating an index that already exists also throws, so this is wrapped too.
				try{db.execSQL("CREATE INDEX idx_item_name ON " + TBL_ITEM_MASTER + "(" + NAME + ")");}catch(Exception e){}
				oldVersion = 4;
			}
			if(oldVersion < 5){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 5 ");
				// Each drop has its own try here, so every index name that exists is removed
				// regardless of the others.
				try{db.execSQL("DROP INDEX " + "itemmst_name_idx");}catch(Exception e){}
				try{db.execSQL("DROP INDEX " + "idx_item_name");}catch(Exception e){}
				try{db.execSQL("DROP INDEX " + "item_name_indx");}catch(Exception e){}
				try{db.execSQL("CREATE INDEX idx_item_name ON " + TBL_ITEM_MASTER + "(" + NAME + ")");}catch(Exception e){}
				oldVersion = 5;
			}
			if(oldVersion < 6){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 6 ");
				
				// A DEFAULT in ADD COLUMN also fills rows that already exist. Existing user rows
				// get 0, 0 and 1 here instead of NULL.
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + MULTI_REG 	        + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + ALLOW_SCHEME 	    + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + SALES_RETURN_SUMMARY + " INTEGER DEFAULT 1");
				db.execSQL("ALTER TABLE " + TBL_ORDER_ITEMS + " ADD COLUMN " + SCHEME_FLAG 	+ " INTEGER DEFAULT 0");
				oldVersion = 6;
			}
			if(oldVersion < 7){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 7 ");
				// SQLite treats the COLUMN keyword as optional, so this plain ADD works the same
				// as the other steps.
				db.execSQL("ALTER TABLE " + TBL_ORDERS + " ADD "+ APPROVE +" INTEGER DEFAULT 1" );
				oldVersion = 7;
			}
			if(oldVersion < 8){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 8 ");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + MAX_BILL_CHECK        + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + DISC_EDIT 	          + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + SCH_EDIT 	            + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + RATE_EDIT 	            + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + RATE_EDIT_PERC         + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + GEO_PROMPT             + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + GEO_PRFRD_SRC          + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_ORDER_ITEMS + " ADD COLUMN " + SCHEME_QTY 	        + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_ORDER_ITEMS + " ADD COLUMN " + DISC_PER    	        + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_ORDER_ITEMS + " ADD COLUMN " + ORIGINAL_RATE	      + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_ORDER_ITEMS + " ADD COLUMN " + RATE	                + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_ORDER_ITEMS + " ADD COLUMN " + DISC_FLAG	          + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_ORDER_ITEMS + " ADD COLUMN " + RATE_FLAG             + " INTEGER DEFAULT 0");
				// Latitude and longitude are text columns with no default, so older orders read
				// back as NULL.
				db.execSQL("ALTER TABLE " + TBL_ORDERS + " ADD COLUMN " + LAT       + " VARCHAR(20)");
				db.execSQL("ALTER TABLE " + TBL_ORDERS + " ADD COLUMN " + LNG       + " VARCHAR(20)");
				db.execSQL("ALTER TABLE " + TBL_ORDERS + " ADD COLUMN " + GEO_SRC   + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_ITEM_MASTER + " ADD COLUMN " + IMG_LINK   + " VARCHAR(500)");
				oldVersion = 8;
			}
			if(oldVersion < 9){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 9 ");
				// These CREATE statements have no IF NOT EXISTS, so they throw if the table
				// already exists, which aborts the whole upgrade.
				db.execSQL(CREATE_BANK_MST);
				db.execSQL(CREATE_CHEM_REC);
				db.execSQL(CREATE_CHEM_REC_DET);
				oldVersion = 9;
			}
			if(oldVersion < 10){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 10 ");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO	+ " ADD COLUMN " + ITEM_DISC_COLOR_FLAG + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO  + " ADD COLUMN " + MIN_DISC 		        + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_ITEM_MASTER	+ " ADD COLUMN " + DISC_RATE + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_ITEM_MASTER    + " ADD COLUMN " + MAX_DISC + " INTEGER DEFAULT 0");
				oldVersion = 10;
			}
			if(oldVersion < 11){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 11 ");
				
				db.execSQL("ALTER TABLE " + TBL_SMAN_MAP + " ADD COLUMN " + NAME + " VARCHAR(50)");
				oldVersion = 11;
			}
			if(oldVersion < 12){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 12 ");
				
				// Dropping the receipt table discards every stored receipt before it is rebuilt
				// from the current CREATE string.
				db.execSQL("DROP TABLE " + TBL_CHEM_REC);
				db.execSQL(CREATE_CHEM_REC);
				oldVersion = 12;
			}
			
			if(oldVersion < 13){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 13 ");
				
				db.execSQL("ALTER TABLE " + TBL_PENDING_BILLS	+ " ADD COLUMN " + DISC_AMT + " INTEGER");
				oldVersion = 13;
			}
			if(oldVersion < 14){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 14 ");

				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + SHOW_MARGIN	 	 + " INTEGER DEFAULT 1");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + SHOW_ORDER_VALUE + " INTEGER DEFAULT 1");
				
				oldVersion = 14;
			}
			
			if(oldVersion < 15){
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 15 ");

				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + ALLOW_CRNT_DOWNLOAD 	+ " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + ALLOW_CRNT_SETTLE 	    + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + ALLOW_REC 				+ " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + ALLOW_DISC 		        + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + ALLOW_REV_DISC 		    + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + REC_SMS					+ " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + ALLOW_ADV 		        + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + PRINT_REC 				+ " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " + ALLOW_ZERO_AMT_REC     + " INTEGER DEFAULT 0");
				
				oldVersion = 15;
			}
			if(oldVersion < 16){ 
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 16 ");
				// The temp order tables come from the current CREATE strings, so they already
				// contain every column the earlier steps added to the main order tables.
				db.execSQL(CREATE_ORDERS.replace(TBL_ORDERS, TBL_ORDERS_TEMP));
				db.execSQL(CREATE_ORDER_DETAILS.replace(TBL_ORDER_ITEMS, TBL_ORDER_ITEMS_TEMP));
				
				oldVersion = 16;
			}
			// the receipt tables made again at 17 already have the columns that 20, 23 and 24 add
			boolean recTablesRecreated = oldVersion < 17;
			if(oldVersion < 17){ 
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 17 ");
				
				// Both receipt tables are dropped and rebuilt with the current CREATE strings,
				// losing their rows and picking up every column defined today.
				db.execSQL("DROP TABLE "+ TBL_CHEM_REC );
				db.execSQL(CREATE_CHEM_REC);
				db.execSQL("DROP TABLE "+ TBL_CHEM_REC_DET);
				db.execSQL(CREATE_CHEM_REC_DET);
				
				oldVersion = 17;
			}
			if(oldVersion < 18){ 
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 18 ");
				
				// The type is written in lower case, and SQLite's date handling is the same as for
				// the DATE columns elsewhere.
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " + DL_DATE	+ " date" );
				
				oldVersion = 18;
			}
			if(oldVersion < 19){ 
				Log.v("LocalDatabase onUpgrade()", " oldVersion < 19 ");
				
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " + PHONE_2	      + " VARCHAR(20)" );
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " + MOBILE_NO	      + " VARCHAR(20)" );
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " + MOBILE_USED	  + " VARCHAR(40)" );
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " + EMAILID	      + " VARCHAR(200)" );
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " + TIN_NO	   + " VARCHAR(30)" );
				
				oldVersion = 19;
			}
			// When the receipt tables were rebuilt, this block is skipped and oldVersion is not
			// raised to 20. That does no harm, because the next check only asks for a value below
			// 21. From 10, for example, oldVersion is 19 here, the block is skipped, and step 21
			// then sets 21.
			if(oldVersion < 20 && !recTablesRecreated){ 
				db.execSQL("ALTER TABLE " + TBL_CHEM_REC + " ADD COLUMN " + N_DOWNLOAD_STATUS	+ " INTEGER DEFAULT 0 " );
				oldVersion = 20;
			}
			if(oldVersion < 21){ 
				
				// These bill columns get no DEFAULT, so existing pending bills read back NULL for
				// them until new rows are downloaded.
				db.execSQL("ALTER TABLE " + TBL_PENDING_BILLS + " ADD COLUMN " + ADJ_TYPE + " INTEGER " );
				db.execSQL("ALTER TABLE " + TBL_PENDING_BILLS + " ADD COLUMN " + ADJ_AFTER + " INTEGER " );
				db.execSQL("ALTER TABLE " + TBL_PENDING_BILLS + " ADD COLUMN " + REC_DISC_ON + " INTEGER " );
				db.execSQL("ALTER TABLE " + TBL_PENDING_BILLS + " ADD COLUMN " + FIX_DISCOUNT + " INTEGER " );
				db.execSQL("ALTER TABLE " + TBL_PENDING_BILLS + " ADD COLUMN " + TOT_SCH_DISCOUNT + " INTEGER " );
				oldVersion = 21;
			}
			if(oldVersion < 22){ 
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " +  BANK_CODE + " VARCHAR(6) " );
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " +  BANK_BRANCH + " VARCHAR(30) " );
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " +  BANK_ACC_NO + " VARCHAR(40) " );
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " +  BANK_MICR_CODE + " VARCHAR(15) " );
				
				oldVersion = 22;
			}
			
			// Skipped under the same rule as step 20. The rebuilt detail table already has these
			// six columns, and adding one that exists would throw a duplicate-column error.
			if(oldVersion < 23 && !recTablesRecreated){ 
				db.execSQL("ALTER TABLE " + TBL_CHEM_REC_DET + " ADD COLUMN " +  REC_INV_DATE + " DATE " );
				db.execSQL("ALTER TABLE " + TBL_CHEM_REC_DET + " ADD COLUMN " +  REC_DISC_ON + " INTEGER " );
				db.execSQL("ALTER TABLE " + TBL_CHEM_REC_DET + " ADD COLUMN " +  SETTLE_AMOUNT + " INTEGER " );
				db.execSQL("ALTER TABLE " + TBL_CHEM_REC_DET + " ADD COLUMN " +  REC_DET_AMOUNT + " INTEGER " );
				db.execSQL("ALTER TABLE " + TBL_CHEM_REC_DET + " ADD COLUMN " +  REC_DAYS + " INTEGER " );
				db.execSQL("ALTER TABLE " + TBL_CHEM_REC_DET + " ADD COLUMN " +  REC_DET_DISC_PER + " INTEGER " );
				
				oldVersion = 23;
			}
			// Skipped for rebuilt tables, whose CREATE string already includes REC_DET_TOTAL.
			if(oldVersion < 24 && !recTablesRecreated){ 
				db.execSQL("ALTER TABLE " + TBL_CHEM_REC_DET + " ADD COLUMN " +  REC_DET_TOTAL + " INTEGER " );
				
				oldVersion = 24;
			}
			if(oldVersion < 25){ 
				// Existing chemist rows get NULL here, and getCustList returns that column as
				// null.
				db.execSQL("ALTER TABLE " + TBL_CHEM_MASTER + " ADD COLUMN " +  MULTI_SEARCH + " VARCHAR(300) " );
				
				oldVersion = 25;
			}
			if(oldVersion < 26){ 
				db.execSQL("ALTER TABLE " + TBL_ITEM_MASTER + " ADD COLUMN " +  DPCO + " INTEGER " );
				
				oldVersion = 26;
			}
			if(oldVersion < 27){ 
				// Creates the two rate tables, each keyed by firm, item and either customer or
				// customer category.
				db.execSQL(CREATE_SPECIAL_RATE_MST);
				db.execSQL(CREATE_CUST_CAT_RATE_MST);
				oldVersion = 27;
			}
			if(oldVersion < 28){ 
				// Adds the flag to existing user rows as NULL, and creates the two tables that
				// onCreate also builds at the end.
				db.execSQL("ALTER TABLE " + TBL_USER_INFO + " ADD COLUMN " +  REF_FLAG + " INTEGER " );
				db.execSQL(CREATE_REF_DET);
				db.execSQL(CREATE_TBL_DELETE_MST);
				oldVersion = 28;
			}
			if(oldVersion < 29){ 
				// Step 29 is the current DATABASE_VERSION. A later step must follow it with its
				// own comparison against a higher target.
				db.execSQL("ALTER TABLE " + TBL_FIRM_MASTER + " ADD COLUMN " +  FIRM_ADDRESS + " VARCHAR(500) " );
				db.execSQL("ALTER TABLE " + TBL_FIRM_MASTER + " ADD COLUMN " +  FIRM_PIN + " INTEGER " );
				db.execSQL("ALTER TABLE " + TBL_FIRM_MASTER + " ADD COLUMN " +  FIRM_PHONE + " VARCHAR(20) " );
				db.execSQL("ALTER TABLE " + TBL_FIRM_MASTER + " ADD COLUMN " +  FIRM_GST_NO + " VARCHAR(15) " );
			}
			
			// Logs at error level, so it shows in filtered logs even though it reports a
			// successful upgrade.
			Log.e("LocalDatabase onUpgrade()", "LiveOrderDB Upgraded to version " + newVersion);
		}
	}

	public void close() {
		
	}

	public void open() {
		
	}

	/**
	 * Only stores the context. Nothing is opened until openDatabase is called.
	 */
	public DB(Context ctx){
		this.ctx = ctx;
	}
	
	/**
	 * getWritableDatabase creates or upgrades the schema on first use, and throws if the file
	 * cannot be opened. A new helper is built on each call, so calling this again replaces both
	 * mdbHelper and mdb. It returns this, so construction and opening can be chained.
	 */
	public DB openDatabase() throws SQLException {
		this.mdbHelper = new DatabaseHelper(ctx);
		mdb = mdbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Sends a raw BEGIN through the shared handle rather than using
	 * SQLiteDatabase.beginTransaction. SQLite does not allow BEGIN inside an open transaction, so
	 * this must not be called again before endTransact or a ROLLBACK.
	 */
	public void beginTransact(){
		Log.e("LocalDatabase", "beginTransact");
		execSQL("BEGIN");
	}
	public void endTransact(){
		Log.e("LocalDatabase", "endTransact");
		// END is SQLite's synonym for COMMIT, so every change since beginTransact becomes
		// permanent here.
		execSQL("END");
	}
	
	public boolean isOpen(){
		// getWritableDatabase opens the database if it is closed, so this mostly reports whether
		// opening works, not whether it was already open. It needs openDatabase first, because
		// mdbHelper starts null.
		if(mdbHelper.getWritableDatabase().isOpen()) return true;
		else return false;
	}
	
	/**
	 * Pairs columns[i] with values[i] by position. Values beyond the column count are ignored. A
	 * values array shorter than the columns returns -1 without touching the database, so with 3
	 * columns and 2 values nothing is written. Every value is put as a String, and SQLite's
	 * INTEGER affinity turns numeric text such as "12" into a number. On success it returns 1, not
	 * the new row id.
	 */
	public long insertRow(String[] columns, String[] values,String tablename) {
		ContentValues initialValues = new ContentValues();
		
		int size = columns.length;
		if (size > values.length) {
			Log.i("insertRow" , "FAILED to insert in " + tablename);
			return -1;
		}
		
		for (int count = 0; count < size; count++) {
			// A null entry in values becomes SQL NULL, which fails on a NOT NULL column and makes
			// the insert return -1.
			initialValues.put(columns[count], values[count]);
		}
		// SQLiteDatabase.insert reports constraint failures by returning -1 rather than throwing,
		// so callers must check the result. The order methods turn it into a thrown SQLException.
		if(mdb.insert(tablename, null, initialValues) < 0)
		{
			Log.e("insertRow" , "FAILED to insert in " + tablename);
			return -1;
		}
		else return 1;
	}
	
	/**
	 * With no extra arguments, Java passes an empty array, so plain statements such as BEGIN run
	 * with no bind values. Otherwise the args fill the ? placeholders in order.
	 */
	public void execSQL(String qry, Object... args){
		mdb.execSQL(qry, args);
	}
	
	/**
	 * whereCondn is raw SQL text placed after WHERE, and null deletes every row in the table. Both
	 * branches delete the same way. The item master branch only skips the log line.
	 */
	public void deleteRows(String table, String whereCondn){
		if(!table.equalsIgnoreCase(TBL_ITEM_MASTER)){
			Log.i("mDb deleteRows from table : " + table, mdb.delete(table, whereCondn, null) + " rows deleted ");
		}else{
			mdb.delete(table, whereCondn, null);
		}
	}
	
	/**
	 * fieldNames[k] is paired with values[k], so values must be at least as long as fieldNames, or
	 * an ArrayIndexOutOfBoundsException is thrown. It returns the number of rows changed, which is
	 * 0 when no row matches wherecondition, and null wherecondition updates every row.
	 */
	public int updateData(String tablename, String[] fieldNames, String[] values, String wherecondition) {
		ContentValues args = new ContentValues();
		for (int k = 0; k < fieldNames.length; k++) {
			args.put(fieldNames[k], values[k]);
		}
		int upd_count =mdb.update(tablename, args, wherecondition, null);
		if(!tablename.equalsIgnoreCase(TBL_ITEM_MASTER) && !tablename.equalsIgnoreCase(TBL_CHEM_MASTER))
			Log.i("updateData", upd_count + " rows updated in " + tablename);
		return upd_count;
	}

	/**
	 * Reads a whole table query into memory, one String array per row, in the order given by
	 * orderby. columns must be non-null and list only real column names, because each value is
	 * looked up by name.
	 */
	public List<String[]> getUserData(String table, String[] columns, String qry, String orderby) throws SQLException {
		Log.v("GetUserData","table : "+ table +"  whereClause : "+ qry);
		Cursor c = mdb.query(table, columns, qry, null, null, null, orderby);
		// With zero rows, getCount is 0, so the loop never reads from the cursor and an empty list
		// is returned.
		c.moveToFirst();

		List<String[]> resultlist = new ArrayList<String[]>();
		if (c != null){
			for (int i = 0; i < c.getCount(); i++) {
				String[] result = new String[c.getColumnCount()];
				for (int j = 0; j < c.getColumnCount(); j++) {
					// Looks up the index by name rather than position, so a name that is not in
					// the result throws IllegalArgumentException. NULL values come back as null
					// strings.
					result[j] = c.getString(c.getColumnIndexOrThrow(columns[j]));
				}
				resultlist.add(result);
				c.moveToNext();
			}
		}
		c.close();
		Log.v("getUserData table : "+ table,resultlist.size()+"rows");
	return resultlist;
	}

	/**
	 * Runs arbitrary SQL with ? placeholders filled from args in order, and returns the rows with
	 * values read by position. The result arrays follow the SELECT list, so callers index them by
	 * the order of that list.
	 */
	public List<String[]> getUserData(String qry, String... args) throws SQLException {
		Log.v("GetUserData","qry : "+ qry);
		Cursor c = mdb.rawQuery(qry, args);
		c.moveToFirst();

		List<String[]> resultlist = new ArrayList<String[]>();
		if (c != null){
			for (int i = 0; i < c.getCount(); i++) {
				String[] result = new String[c.getColumnCount()];
				for (int j = 0; j < c.getColumnCount(); j++) {
					result[j] = c.getString(j);
				}
				resultlist.add(result);
				c.moveToNext();
			}
		}
		c.close();
		// This is an exact, case-sensitive prefix match, so only count queries written as "select
		// count(c_code) from tbl_..." skip the info log.
		if(!qry.startsWith("select count("+ CODE +") from tbl_")) 
			Log.i("getUserData", resultlist.size()+" rows returned");
		return resultlist;
	}

	/**
	 * Maps each row to new Item(result, 1), so the SELECT list in qry must give its columns in the
	 * order that the Item constructor reads them.
	 */
	public List<Item> getItemList(String qry) throws SQLException {
		Log.v("getItemList","qry : "+ qry);
		Cursor c = mdb.rawQuery(qry, null);
		c.moveToFirst();

		List<Item> items = new ArrayList<Item>();
		if (c != null){
			for (int i = 0; i < c.getCount(); i++) {
				String[] result = new String[c.getColumnCount()];
				for (int j = 0; j < c.getColumnCount(); j++) {
					result[j] = c.getString(j);
				}
				items.add(new Item(result, 1));
				c.moveToNext();
			}
		}
		c.close();
		Log.i("getItemList", items.size()+" items returned");
		return items;
	}
	
	/**
	 * Mode 1 reads shipping addresses. Any other mode reads chemists with an order flag.
	 * whereClause is placed verbatim after WHERE, so it must be non-empty valid SQL, and in the
	 * chemist query it can qualify columns as chem. A limit of 0 or less means no LIMIT clause.
	 */
	public List<Customer> getCustList(String whereClause, int mode, int limit) throws SQLException {
		Log.e("MODEEEEEE","mode : "+ mode);
		String qry = "SELECT chem."+CODE+", chem."+NAME+", chem."+ADDRESS1+", chem."+ADDRESS2+", chem."+ADDRESS3+", chem."+CITY+", chem."+SMAN_CODE
				+", chem."+ROUTE_CODE+", chem."+AREA_CODE+", chem."+DISC_PERC+", chem."+CREDIT_DAYS +", chem."+PHONE+", chem."+LOCK 
				+", (case when ifnull(ord.ordercount,0) = 0 then 0 else 1 end) orderFlag"
				+ ",chem." + MESSAGE + ",chem." + MULTI_SEARCH + " ,chem." + CUST_CAT_CODE
				+" FROM "+TBL_CHEM_MASTER+" chem"
				+" LEFT JOIN (select "+CHEM_CODE+", count("+TEMP_ORDER_NO+") ordercount from " + TBL_ORDERS + " group by "+ CHEM_CODE 
					+") ord ON ord."+CHEM_CODE+" = chem."+CODE
				+" WHERE " + whereClause;
		// Selects the same 17 columns as the chemist query: 13 real columns, a constant 0 in the
		// order-flag slot, and three empty strings for message, multi-search and category. The
		// shared Customer constructor can then read both shapes by position.
		if(mode == 1)qry = "SELECT "+ SHIP_CODE +", "+NAME+", "+ADDRESS1+", "+ADDRESS2+", "+ADDRESS3+", "+CITY+", "+SMAN_CODE
				+", "+ROUTE_CODE+", "+AREA_CODE+", "+DISC_PERC+", "+CREDIT_DAYS +", "+PHONE+", "+LOCK 
				+", 0 "
				+ ", '','',''" 
				+" FROM "+TBL_SHIP_DETAILS+" WHERE " + whereClause;
		// The limit is appended after the WHERE text, so whereClause must not contain its own
		// LIMIT.
		if(limit > 0)qry += " LIMIT " + limit;
		
		Log.e("CUSTQRYYYYYY","qry : "+ qry);
		Cursor c = mdb.rawQuery(qry, null);
		c.moveToFirst();

		List<Customer> items = new ArrayList<Customer>();
		if (c != null){
			for (int i = 0; i < c.getCount(); i++) {
				String[] result = new String[c.getColumnCount()];
				for (int j = 0; j < c.getColumnCount(); j++) {
					result[j] = c.getString(j);
				}
				// Customer reads the row by position, so changing the order of either SELECT list
				// changes which field each value lands in.
				items.add(new Customer(result));
				c.moveToNext();
			}
		}
		c.close();
		Log.i("getCustList", items.size()+ (mode == 0 ? " chemists" : " ships")+" returned");
		return items;
	}
	
	/**
	 * Formats the current time as yyyy-MM-dd in the device's default time zone, and writes it to
	 * LAST_SYNC on every firm row matching wherecondition. A null condition updates all firms.
	 */
	public void updateSyncDate(String wherecondition){
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String newSyncDate = "";
		
		Date date = new Date();
		newSyncDate = format.format(date);
		updateData(TBL_FIRM_MASTER, new String[]{ LAST_SYNC }, new String[]{ newSyncDate }, wherecondition);
		
	}
	
	/**
	 * Applies one condition to eleven tables, so it must use only columns present in every one of
	 * them. A missing column throws partway through and leaves the earlier deletes in place,
	 * because there is no transaction here. Orders, favourites, receipts, rate tables and firm and
	 * user rows are not touched.
	 */
	public void deleteMasters(String whereCondition){
		mdb.delete(TBL_AREA_MASTER, whereCondition, null);
		mdb.delete(TBL_CHEM_MASTER, whereCondition, null);
		mdb.delete(TBL_ITEM_MASTER, whereCondition, null);
		mdb.delete(TBL_SCHEME_MST, whereCondition, null);
		mdb.delete(TBL_PENDING_BILLS, whereCondition, null);
		mdb.delete(TBL_PENDING_CHEQ, whereCondition, null);
		mdb.delete(TBL_SALES, whereCondition, null);
		mdb.delete(TBL_LOST_ORDER, whereCondition, null);
		mdb.delete(TBL_SHIP_DETAILS, whereCondition, null);
		mdb.delete(TBL_NH_MAP, whereCondition, null);		
		mdb.delete(TBL_SMAN_MAP, whereCondition, null);
	}
	
	/**
	 * Saves an order by replacing any stored version with the same temp number: it deletes the
	 * header and items, inserts the new header, then each item, all in one transaction. On success
	 * it returns the temp order number. On any failure it rolls back and returns the string "erR",
	 * which callers must compare against.
	 */
	public String insertOrder(Order ord){
		Log.i("insertOrder no: " + ord.tempOrderNo, "action : " + ord.status +", "+ ord.getSize() +" items");
		// A single try covers building the arrays, the transaction and the backup. Any exception,
		// including a NullPointerException from a missing field on ord, ends in the catch and
		// yields "erR".
		try{
		// Header column names and values are parallel arrays of 15 entries. Adding a column means
		// adding a value at the same position, or insertRow pairs the wrong values with columns.
		String[] hdrCols = new String[]{		TEMP_ORDER_NO, 		SMAN_CODE, 		FIRM_CODE, 	CHEM_CODE, 		SHIP_CODE, 
				ORDER_DATE, 	ORDER_TIME, 	STATUS, 	SERVER_STATUS,  	ORDER_VALUE, ORDER_QTY, REMARK , LAT, LNG , GEO_SRC };
		// Date and time are formatted separately from the same ord.date. When ord.loc is null, the
		// ternary widens 0 to double, so latitude and longitude are stored as "0.0". The geo
		// source is "1" only for the GPS provider, and "0" otherwise or when there is no location.
		String[] hdrValues = new String[]{	ord.tempOrderNo, 	ord.smanCode, 		ord.firmCode,  	ord.cust.code,  		ord.cust.shipCode, 
				(new SimpleDateFormat("yyyy-MM-dd")).format(ord.date.getTime()), 	(new SimpleDateFormat("HH:mm:ss")).format(ord.date.getTime()), 
				ord.status,  "" + ord.serverStatus,   "" + ord.orderValue, "" + ord.orderQty , ord.remark
				, ((ord.loc != null)? ord.loc.getLatitude():0) + "", ((ord.loc != null)? ord.loc.getLongitude():0) + "", ((ord.loc != null)? (ord.loc.getProvider().equals(LocationManager.GPS_PROVIDER) ? "1":"0"):"0") + ""
		};
		
		// The detail arrays have 12 entries in this order. Scheme quantity, discount percent and
		// discount flag are always written as 0.
		String[] orderDetColumns = new String[]{ 		TEMP_ORDER_NO, 	ITEM_ROW, 	CODE, 		ITEM_QTY, 	SCHEME_FLAG, FIRM_CODE
				, SCHEME_QTY, DISC_PER, ORIGINAL_RATE, RATE, DISC_FLAG, RATE_FLAG 
		};
		
		
		beginTransact();
		// Deleting first makes this an overwrite, so saving an edited order under the same temp
		// number leaves no stale item rows behind. Doing it inside the transaction means a later
		// failure restores the old rows.
		deleteRows(TBL_ORDERS, TEMP_ORDER_NO + " = "+ ord.tempOrderNo);
		deleteRows(TBL_ORDER_ITEMS, TEMP_ORDER_NO + " = "+ ord.tempOrderNo);
		// a row not written ends in the catch, which rolls the deletes back
		if(insertRow(hdrCols, hdrValues, TBL_ORDERS) < 0) throw new SQLException("order header not saved");
		
		for (int i = 0; i < ord.getSize(); i++){
			// The scheme flag is stored inverted: schFlag true is written as "0", and false as
			// "1". The rate flag is "0" when the line's rate equals the item's list rate and "1"
			// otherwise, so a list rate of "12.50" sold at "11.00" stores "1". The original rate
			// column keeps the item's list rate.
			if(insertRow(orderDetColumns, new String[]{ 	ord.tempOrderNo, 			ord.getItemAt(i).rowNo+"", ord.getItemAt(i).item.code, 
					ord.getItemAt(i).qty + "",  ord.getItemAt(i).schFlag ? "0" : "1" ,  ord.getItemAt(i).item.firmCode
					,  0 + "", 0 + "", ord.getItemAt(i).item.sRate+"", ord.getItemAt(i).sRate+""
					,"0"
					,	ord.getItemAt(i).sRate.equals(ord.getItemAt(i).item.sRate)? "0" : "1"
			}, TBL_ORDER_ITEMS) < 0) throw new SQLException("order item not saved");
		}
		// The commit happens before the backup, so a failed backup never undoes a saved order, and
		// the backup reads committed rows.
		endTransact();
		try{
			// backup orders at external storage
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				ToolBox.makeOrderBackup(ctx, this, ord.tempOrderNo);
			}
		}catch (Exception e) {
			e.printStackTrace();		
		}

		return ord.tempOrderNo;

	}catch(Exception e){Log.e("insertOrder error","order no "+ord.tempOrderNo);e.printStackTrace();if(mdb.inTransaction()) execSQL("ROLLBACK");return"erR";}
	}
	
	/**
	 * Same replace-and-insert sequence as the Order overload, but the caller supplies raw values.
	 * orderDesc must follow the 15 header columns in order, with the temp order number at index 0
	 * and the status at index 7. Each detail array must follow the 12 detail columns. A shorter
	 * array makes insertRow return -1, which rolls back the whole order.
	 */
	public String insertOrder(String[] orderDesc, List<String[]> orderDet){
		Log.i("insertOrder no: "+ orderDesc[0], "action : " + orderDesc[7] +", "+ orderDet.size() +" items");
		try{
		String[] orderColumns = new String[]{		TEMP_ORDER_NO, 		SMAN_CODE, 		FIRM_CODE, 	CHEM_CODE, 		SHIP_CODE, 
				ORDER_DATE, 	ORDER_TIME, 	STATUS, 	SERVER_STATUS,  	ORDER_VALUE, ORDER_QTY, REMARK , LAT, LNG , GEO_SRC };
		String[] orderDetColumns = new String[]{ 		TEMP_ORDER_NO, 	ITEM_ROW, 	CODE, 		ITEM_QTY, 	SCHEME_FLAG, FIRM_CODE
				, SCHEME_QTY, DISC_PER, ORIGINAL_RATE, RATE, DISC_FLAG, RATE_FLAG 
		};
		
		beginTransact();
		// The temp number is concatenated into the WHERE text, so it must be a plain number string
		// for the delete to match the stored order.
		deleteRows(TBL_ORDERS, TEMP_ORDER_NO + " = "+ orderDesc[0]);
		deleteRows(TBL_ORDER_ITEMS, TEMP_ORDER_NO + " = "+ orderDesc[0]);
		// a row not written ends in the catch, which rolls the deletes back
		if(insertRow(orderColumns, orderDesc, TBL_ORDERS) < 0) throw new SQLException("order header not saved");
		
		for (int i = 0; i < orderDet.size(); i++) {
			if(insertRow(orderDetColumns, orderDet.get(i), TBL_ORDER_ITEMS) < 0) throw new SQLException("order item not saved");
		}
		
		// Committed before the backup, for the same reason as in the Order overload.
		endTransact();
		
		try{
			// backup orders at external storage
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				ToolBox.makeOrderBackup(ctx, this, orderDesc[0]);
			}
		}catch (Exception e) {
			e.printStackTrace();		
		}

		return orderDesc[0];
	}catch(Exception e){Log.e("insertOrder error","order no "+ orderDesc[0]);e.printStackTrace();if(mdb.inTransaction()) execSQL("ROLLBACK");return"erR";}
		finally{orderDesc = null; orderDet = null;}

	}
	
	/**
	 * Runs a query with no bind arguments and returns every row as a String array indexed by
	 * SELECT position. NULLs come back as null, and a query with no rows returns an empty list.
	 * The query text is logged at error level on every call.
	 */
	public List<String[]> getData(String qry) throws SQLException {
		Log.e("getData", qry);
		Cursor c = mdb.rawQuery(qry, null);
		c.moveToFirst();

		List<String[]> listdata = new ArrayList<String[]>();
		String[] arrData = null;
		if (c != null)
			for (int i = 0; i < c.getCount(); i++) {
				arrData = new String[c.getColumnCount()];
				for (int j = 0; j < c.getColumnCount(); j++){ 
					arrData[j] = c.getString(j);
				}
				listdata.add(arrData);
				c.moveToNext();
			}
		c.close();

		return listdata;
	}

}
